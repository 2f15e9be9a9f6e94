// Stand-in for RxPermissions: runtime permission requests as rx Observables, answered through a headless fragment.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final Context mContext;

    private RxPermissions(Context context) {
        mContext = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    /** Emits true once every permission is granted, false if any is not. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted);
    }

    /** Asks the platform for the permissions not yet granted, then emits the grant state of each one. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(subscriber -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) missing.add(permission);
            }
            // Without a FragmentActivity this stub asks the platform nothing and just reports each
            // permission's current state, so missing ones come out as not granted.
            if (missing.isEmpty() || !(mContext instanceof FragmentActivity)) {
                emit(subscriber, permissions);
                return;
            }
            PermissionFragment fragment = new PermissionFragment();
            fragment.mPermissions = missing.toArray(new String[missing.size()]);
            // Grant states are read again after the platform answers, so the result reflects what
            // the user chose.
            fragment.mOnResult = () -> emit(subscriber, permissions);
            ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction()
                    .add(fragment, null).commitAllowingStateLoss();
        });
    }

    private void emit(Subscriber<? super Permission> subscriber, String[] permissions) {
        for (String permission : permissions) {
            subscriber.onNext(new Permission(permission, isGranted(permission)));
        }
        subscriber.onCompleted();
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions when added; the platform's answer comes back to it, then it leaves. */
    public static class PermissionFragment extends Fragment {
        String[] mPermissions;
        Runnable mOnResult;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mOnResult == null) {
                remove();
            } else {
                requestPermissions(mPermissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            remove();
            if (mOnResult != null) {
                mOnResult.run();
                mOnResult = null;
            }
        }

        private void remove() {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
