// Stands in for what the Kotlin Android Extensions compiler plugin (which can't run in this Maven
// build) generates for res/layout/activity_edit_task.xml: `import kotlinx.android.synthetic.main.activity_edit_task.*`.
package kotlinx.android.synthetic.main.activity_edit_task

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.plugin.MaterialEditText

/**
 * Each read calls findViewById again, whereas the plugin's generated properties in an Activity
 * keep views already found in a per-activity cache.
 */
inline val Activity.llBackEditTask: LinearLayout get() = findViewById(R.id.llBackEditTask)
inline val Activity.tvTaskIdEditTask: TextView get() = findViewById(R.id.tvTaskIdEditTask)
inline val Activity.metDescriptionEditTask: MaterialEditText get() = findViewById(R.id.metDescriptionEditTask)
inline val Activity.llStartTimeEditTask: LinearLayout get() = findViewById(R.id.llStartTimeEditTask)
inline val Activity.metStartTimeEditTask: MaterialEditText get() = findViewById(R.id.metStartTimeEditTask)
inline val Activity.llEndTimeEditTask: LinearLayout get() = findViewById(R.id.llEndTimeEditTask)
inline val Activity.metEndTimeEditTask: MaterialEditText get() = findViewById(R.id.metEndTimeEditTask)
inline val Activity.metUserNameEditTask: MaterialEditText get() = findViewById(R.id.metUserNameEditTask)
inline val Activity.metPhoneEditTask: MaterialEditText get() = findViewById(R.id.metPhoneEditTask)
inline val Activity.metEmailEditTask: MaterialEditText get() = findViewById(R.id.metEmailEditTask)
inline val Activity.llAddressEditTask: LinearLayout get() = findViewById(R.id.llAddressEditTask)
inline val Activity.metAddressEditTask: MaterialEditText get() = findViewById(R.id.metAddressEditTask)
inline val Activity.et_templateEditTask: EditText get() = findViewById(R.id.et_templateEditTask)
inline val Activity.llCustomFieldsEditTask: LinearLayout get() = findViewById(R.id.llCustomFieldsEditTask)
inline val Activity.btnSaveDetailsEditTask: Button get() = findViewById(R.id.btnSaveDetailsEditTask)
