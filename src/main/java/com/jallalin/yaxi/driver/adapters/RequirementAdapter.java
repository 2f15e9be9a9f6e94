/*
 * Lists a driver's registration requirements as text rows marked with check icons and reports
 * whether every mandatory one is satisfied. Photo and document requirements pass when their id is
 * in the upload set read from Preferencias, text requirements when putSavedField has stored a
 * non-empty value for them. getView and isCompleted share that one test, and notifyDataSetChanged
 * re-reads the upload set before the rows redraw.
 */
package com.jallalin.yaxi.driver.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallalin.yaxi.driver.R;
import com.jallalin.yaxi.driver.model.Requirement;
import com.jallalin.yaxi.driver.utils.Preferencias;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequirementAdapter extends BaseAdapter {

    private Context mContext;
    private List<Requirement> mItemsAll;
    private Set<String> mItemsUploaded;
    /**
     * Held only in memory; storing the same id again overwrites the earlier value.
     */
    private Map<String, String> mItemsSaved;

    public RequirementAdapter(Context context, List<Requirement> items) {
        mContext = context;
        mItemsAll = items;
        mItemsUploaded = Preferencias.getCheckedPhotoUpload(context);
        mItemsSaved = new HashMap<>();
    }

    @Override
    public void notifyDataSetChanged() {
        mItemsUploaded = Preferencias.getCheckedPhotoUpload(mContext);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItemsAll.size();
    }

    @Override
    public Requirement getItem(int position) {
        return mItemsAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * An empty list, or one holding only optional requirements, gives true.
     */
    public boolean isCompleted() {
        for (int i = 0; i < mItemsAll.size(); i++) {
            Requirement req = mItemsAll.get(i);
            if (req.isMandatory && !isRequirementValid(req)) {
                return false;
            }
        }
        return true;
    }

    public void putSavedField(String id, String data) {
        mItemsSaved.put(id, data);
    }

    public String getSavedField(String id) {
        return mItemsSaved.get(id);
    }

    /**
     * Kinds other than photo, document and text always pass; a TEXT requirement saved as "" fails,
     * one saved as "abc" passes.
     */
    private boolean isRequirementValid(Requirement req) {
        if (Requirement.Kind.PHOTO == req.kind || Requirement.Kind.DOCUMENT == req.kind) {
            if (!mItemsUploaded.contains(req.id))
                return false;
        }
        if (Requirement.Kind.TEXT == req.kind) {
            String value = mItemsSaved.get(req.id);
            if (TextUtils.isEmpty(value))
                return false;
        }

        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView viewCast;

        // The inflated layout's root must be a TextView or these casts fail.
        if (convertView != null) {
            viewCast = (TextView) convertView;
        } else {
            viewCast = (TextView) LayoutInflater.from(mContext).inflate(R.layout.single_photos_register, parent, false);
        }
        Requirement req = getItem(position);
        viewCast.setText(req.name);

        int icon = 0;
        boolean isCompletedByBeingValidated = isRequirementValid(req);

        // Mandatory rows always get an icon, done or wrong; optional rows show done only once
        // valid, and icon 0 clears any drawable left on a recycled view.
        if (req.isMandatory || isCompletedByBeingValidated) {
            if (isRequirementValid(req)) {
                icon = R.drawable.ic_check_done;
            } else {
                icon = R.drawable.ic_check_wrong;
            }
        }

        viewCast.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);

        return viewCast;
    }

}
