/*
 * Builds TaskMandatoryFieldsDialog through its Builder and checks the text it renders and what its
 * button does. The message comes first, and each item follows on its own line after the item
 * bullet and a space. Sub-items are indented three spaces before their own bullet, so two items
 * and two sub-items give five lines. Clicking btnAction dismisses the dialog and calls the
 * listener once.
 */
package com.obvalin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskMandatoryFieldsDialogTest {

    @Test
    public void theDialogListsTheUnfilledFieldsAndHandsBackOnOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> closed = new ArrayList<>();
        new TaskMandatoryFieldsDialog.Builder(activity)
                .message("Please fill all mandatory fields")
                .add("Add notes")
                .add("Custom fields", new String[]{"Name", "Phone(Invalid phone number)"}, view -> { })
                .itemBullet('*').subItemBullet('-')
                .listener(backpack -> closed.add("ok"))
                .build().show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please fill all mandatory fields\n* Add notes\n* Custom fields\n   - Name\n   - Phone(Invalid phone number)",
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());

        dialog.findViewById(R.id.btnAction).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("ok"), closed);
    }
}
