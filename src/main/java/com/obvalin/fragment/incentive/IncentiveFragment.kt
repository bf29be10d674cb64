/*
 * Displays incentive plan progress: a step bar of task targets with their incentives, the tasks
 * and incentive left to the next target, the completed count and an optional per-task incentive
 * from some task on. onCreateView only looks up the views; refreshData fills them from an
 * IncentiveData. It must be called after onCreateView while the fragment is attached, since it
 * dereferences those views with !! and reads resources. With no plan or an empty bulk target list,
 * only the no-plan layout is shown.
 */
package com.obvalin.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.BulkTaskTarget
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.utility.customseekbar.StepsView
import java.util.Arrays

class IncentiveFragment : Fragment() {
    private var mStepsView: StepsView? = null
    private var nextGoalLL: LinearLayout? = null
    private var planLL: LinearLayout? = null
    private var noPlanLL: LinearLayout? = null
    private var afterLL: LinearLayout? = null
    private var afterTV: TextView? = null
    private var afterIncentiveTV: TextView? = null
    private var nextTasks: TextView? = null
    private var nextIncentive: TextView? = null
    private var totalCompletedTasks: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_incentive, container, false)
        mStepsView = view.findViewById(R.id.stepsView)
        nextGoalLL = view.findViewById(R.id.nextGoalLL)
        planLL = view.findViewById(R.id.planLL)
        noPlanLL = view.findViewById(R.id.noPlanLL)
        afterLL = view.findViewById(R.id.afterLL)
        afterTV = view.findViewById(R.id.afterTV)
        afterIncentiveTV = view.findViewById(R.id.afterIncentiveTV)
        nextTasks = view.findViewById(R.id.nextTasks)
        nextIncentive = view.findViewById(R.id.nextIncentive)
        totalCompletedTasks = view.findViewById(R.id.totalCompletedTasks)
        return view
    }

    fun refreshData(incentiveData: IncentiveData) {
        if (incentiveData.planInfo != null && incentiveData.planInfo!!.bulkTaskTarget.size > 0) {
            val taskCount: Int
            planLL!!.visibility = View.VISIBLE
            noPlanLL!!.visibility = View.GONE
            val completedTask = incentiveData.completedTasks
            // Parallel arrays sized to the target list: numbers holds each target task count as
            // text and labels the matching incentive, index for index; they become the step bar's
            // labels and footers.
            val numbers = arrayOfNulls<String>(incentiveData.planInfo!!.bulkTaskTarget.size)
            Arrays.fill(numbers, "0")
            val labels = arrayOfNulls<String>(incentiveData.planInfo!!.bulkTaskTarget.size)
            Arrays.fill(labels, "0")
            for (i in incentiveData.planInfo!!.bulkTaskTarget.indices) {
                val bulkTaskTarget: BulkTaskTarget = incentiveData.planInfo!!.bulkTaskTarget[i]
                numbers[i] = bulkTaskTarget.targetTask
                labels[i] = bulkTaskTarget.incentive
            }

            // taskCount is one past the last index whose target is at most completedTask, which is
            // the number of steps reached when targets ascend; e.g. targets 10, 20, 30 with 25
            // completed gives 2. A completedTask of zero or less yields 0 without reading the
            // targets. Each target must parse as an Int, or toInt throws NumberFormatException.
            taskCount = if (completedTask > 0) {
                var temp = 0
                for (i in numbers.indices) {
                    if (numbers[i]!!.toInt() <= completedTask) {
                        temp = i + 1
                    }
                }
                temp
            } else {
                0
            }
            // The last entry is treated as the final goal.
            val targetTask =
                incentiveData.planInfo!!.bulkTaskTarget[incentiveData.planInfo!!.bulkTaskTarget.size - 1]

            // Hidden once completedTask reaches the final target.
            nextGoalLL!!.visibility = if (completedTask >= targetTask.targetTask
                    .toInt()
            ) View.GONE else View.VISIBLE
            // The next-goal fields are filled only while the final goal is unreached; then
            // taskCount is below the array size, so numbers[taskCount] is in range. With targets
            // 10, 20, 30 and 25 completed: 30 - 25 = 5 tasks to go, for the incentive labels[2].
            if (completedTask < targetTask.targetTask.toInt()) {
                val labelCount = (numbers[taskCount]!!.toInt() - completedTask).toString()
                val labelIncetive: String? = labels[taskCount]
                nextTasks!!.text = labelCount
                nextIncentive!!.text = incentiveData.currency + labelIncetive
            }
            // Removes the bar's existing child views before it is rebuilt from the new arrays with
            // the reached position, currency and colours.
            mStepsView!!.removeAllViews()
            mStepsView!!.init().setCompletedPosition(taskCount).setLabels(numbers)
                .setFooters(labels).setCurrency(incentiveData.currency)
                .setBarColorIndicator(resources.getColor(R.color.bar_top_value_color))
                .setProgressColorIndicator(resources.getColor(R.color.status_bar_color))
                .setLabelColorIndicator(resources.getColor(R.color.black)).drawView()
            totalCompletedTasks!!.text = " $completedTask"
            // The per-task row appears only when a pertaskTarget exists with a positive incentive,
            // showing the task number it starts from and the incentive per task.
            if (incentiveData.planInfo!!.pertaskTarget != null && incentiveData.planInfo!!.pertaskTarget!!.incentive > 0) {
                afterLL!!.visibility = View.VISIBLE
                afterTV!!.text =
                    Restring.getString(activity,R.string.after) + " " + incentiveData.planInfo!!.pertaskTarget!!.startFromTask
                afterIncentiveTV!!.text =
                    "" + incentiveData.currency + incentiveData.planInfo!!.pertaskTarget!!.incentive.toString() + "/" + Restring.getString(activity,R.string.task_incentive)
            } else {
                afterLL!!.visibility = View.GONE
            }
        } else {
            noPlanLL!!.visibility = View.VISIBLE
            planLL!!.visibility = View.GONE
        }
    }
}
