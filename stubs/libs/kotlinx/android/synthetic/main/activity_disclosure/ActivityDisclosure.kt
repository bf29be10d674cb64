// Stands in for what the Kotlin Android Extensions compiler plugin (which can't run in this Maven
// build) generates for res/layout/activity_disclosure.xml: `import kotlinx.android.synthetic.main.activity_disclosure.*`.
package kotlinx.android.synthetic.main.activity_disclosure

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.obvalin.R

inline val Activity.llBack: LinearLayout get() = findViewById(R.id.llBack)
inline val Activity.tvDisclosureHeader: TextView get() = findViewById(R.id.tvDisclosureHeader)
inline val Activity.tvLogout: TextView get() = findViewById(R.id.tvLogout)
inline val Activity.webDocument: WebView get() = findViewById(R.id.webDocument)
inline val Activity.pbWebLoader: ProgressBar get() = findViewById(R.id.pbWebLoader)
inline val Activity.cbDisclosure: CheckBox get() = findViewById(R.id.cbDisclosure)
inline val Activity.btnNext: Button get() = findViewById(R.id.btnNext)
