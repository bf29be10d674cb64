// Stands in for what the Kotlin Android Extensions compiler plugin (which can't run in this Maven
// build) generates for res/layout/activity_stripe_history.xml: `import kotlinx.android.synthetic.main.activity_stripe_history.*`.
package kotlinx.android.synthetic.main.activity_stripe_history

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R

/**
 * Each read calls findViewById again, whereas the plugin's properties in an Activity cache found
 * views.
 */
inline val Activity.llBack: LinearLayout get() = findViewById(R.id.llBack)
inline val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)
inline val Activity.llProfile: LinearLayout get() = findViewById(R.id.llProfile)
inline val Activity.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
inline val Activity.rvStripeHistory: RecyclerView get() = findViewById(R.id.rvStripeHistory)
inline val Activity.shimmerFrameLayout: ShimmerFrameLayout get() = findViewById(R.id.shimmerFrameLayout)
inline val Activity.tvNoTaskView: LinearLayout get() = findViewById(R.id.tvNoTaskView)
inline val Activity.tvNoTaskMessage: TextView get() = findViewById(R.id.tvNoTaskMessage)
