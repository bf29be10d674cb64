// Stands in for what the Kotlin Android Extensions compiler plugin (which can't run in this Maven
// build) generates for res/layout/activity_authorization.xml: `import kotlinx.android.synthetic.main.activity_authorization.*`.
package kotlinx.android.synthetic.main.activity_authorization

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.obvalin.R
import com.obvalin.plugin.MaterialEditText

/**
 * Each read calls findViewById again, whereas the plugin's generated properties in an Activity
 * keep views already found in a per-activity cache.
 */
inline val Activity.llBack: LinearLayout get() = findViewById(R.id.llBack)
inline val Activity.tvDisclosureHeader: TextView get() = findViewById(R.id.tvDisclosureHeader)
inline val Activity.tvLogout: TextView get() = findViewById(R.id.tvLogout)
inline val Activity.webDocument: WebView get() = findViewById(R.id.webDocument)
inline val Activity.pbWebLoader: ProgressBar get() = findViewById(R.id.pbWebLoader)
inline val Activity.cbAuthorization: CheckBox get() = findViewById(R.id.cbAuthorization)
inline val Activity.tvSSNLabel: TextView get() = findViewById(R.id.tvSSNLabel)
inline val Activity.metSSN: MaterialEditText get() = findViewById(R.id.metSSN)
inline val Activity.tvSSNDescription: TextView get() = findViewById(R.id.tvSSNDescription)
inline val Activity.tvElectronicSignature: TextView get() = findViewById(R.id.tvElectronicSignature)
inline val Activity.tvSignatureLabel: TextView get() = findViewById(R.id.tvSignatureLabel)
inline val Activity.metSignature: MaterialEditText get() = findViewById(R.id.metSignature)
inline val Activity.btnSubmit: Button get() = findViewById(R.id.btnSubmit)
