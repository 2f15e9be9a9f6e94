package com.jallalin.yaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jallalin.yaxi.driver.ui.SeleccionRegistroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoDriverTheLauncherOpensTheRegistrationChoice() {
        YaxiDriverMainActivity main = Robolectric.buildActivity(YaxiDriverMainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SeleccionRegistroActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SeleccionRegistroActivity.class, next).setup();
    }
}
