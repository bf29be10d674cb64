package com.obvalin;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.database.NotificationOperations;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Template;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener,
        TaskNotificationDialog.Listener,CompoundButton.OnCheckedChangeListener, CalenderListener {

    private AppManager appManager;
    private String currentDate;

    private RelativeLayout rlClearTemplate, rlClearSorting;
    private LinearLayout llTemplateParent, llTemplateBar;

    private Filters filters;
    private ArrayList<Template> templateList;

    private ImageView imgTickPool, imgTickDistance, imgSortingTime;
    private TextView tvSortingPool, tvSortingDistance, tvSortingTime;

    private ImageView imgFilterIcon, imgSunFace;
    private TextView tvAllClear, tvNoTaskMessage, tvNotificationsCount;

    private FleetInfo fleetInfo;

    private Button btnApplyFilter;
    private boolean isFilterEnabled;

    /*Tutorials views*/
    private RelativeLayout rlTutorialParent, rlBottomTutorial;
    private TextView tvDateTutorials, tvTutorialMenu, tvTutorialCalender, tvTutorialTaskDetail,
            tvTutorialSwipe,tvTutorialsNext , tvTutorialFilter, tvTutorialNewTask;
    private ImageView imgTutorialMenu, imgTutorialMenuArrow, imgTutorialCalenderArrow, imgTutorialTaskArrow,
            imgTutorialFilter,imgTutorialFilterArrow, imgTutorialSlideArrow, imgTutorialNewTaskArrow;
    private RelativeLayout rlTask;
    private LinearLayout llTutorialSlide;
    private Button btnTutorialNewOrder;
    private LinearLayout llIndicators;

    private int tutorialSwitch;

    private void setSortingUI(){
        if(filters!=null) {
            switch (Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting())) {
                case POOL:
                    isFilterEnabled = true;
                    setFilterUI(true,imgTickPool,tvSortingPool,null);
                    setFilterUI(false,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(false,imgSortingTime,tvSortingTime,null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;

                case DISTANCE:
                    isFilterEnabled = true;
                    setFilterUI(true,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(false,imgSortingTime,tvSortingTime,null);
                    setFilterUI(false,imgTickPool,tvSortingPool,null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;

                case TIME:
                    isFilterEnabled = true;
                    setFilterUI(false,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(true,imgSortingTime,tvSortingTime,null);
                    setFilterUI(false,imgTickPool,tvSortingPool,null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;

                case DEFAULT:
                    setFilterUI(false,imgTickDistance,tvSortingDistance,null);
                    setFilterUI(false,imgSortingTime,tvSortingTime,null);
                    setFilterUI(false,imgTickPool,tvSortingPool,null);
                    rlClearSorting.setVisibility(View.GONE);
                    break;
            }
        } else {
            setFilterUI(false,imgTickDistance,tvSortingDistance,null);
            setFilterUI(false,imgSortingTime,tvSortingTime,null);
            setFilterUI(false,imgTickPool,tvSortingPool,null);
            rlClearSorting.setVisibility(View.GONE);
        }
    }

    private void setUI(){
        llTemplateParent.removeAllViews();
        if(templateList!=null && !templateList.isEmpty()) {
            for (final Template template : templateList) {
                View itemView = getLayoutInflater().inflate(R.layout.template_item, null);
                final TextView tvTemplate = (TextView) itemView.findViewById(R.id.tvTemplate);
                tvTemplate.setText(template.getTemplateName());
                ImageView imgTick = (ImageView) itemView.findViewById(R.id.imgTick);
                imgTick.setVisibility(template.getIsSelected() == 0 ? View.INVISIBLE : View.VISIBLE);
                itemView.setTag(template.getTemplateName());
                tvTemplate.setTextAppearance(this,template.getIsSelected() == 0?R.style.CustomTextAppearance_Light:R.style.CustomTextAppearance_SemiBold);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (Template _template : templateList){
                            if (_template.getTemplateName().equalsIgnoreCase(v.getTag().toString())){
                                ImageView imgTick = (ImageView) v.findViewById(R.id.imgTick);
                                _template.setIsSelected(imgTick.getVisibility() == View.VISIBLE ? 0 : 1);
                                imgTick.setVisibility(_template.getIsSelected() == 0 ? View.INVISIBLE : View.VISIBLE);
                                tvTemplate.setTextAppearance(HomeActivity.this,_template.getIsSelected() == 0?R.style.CustomTextAppearance_Light:R.style.CustomTextAppearance_SemiBold);
                                checkForClearTemplateVisibility();
                                btnApplyFilter.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                });
                llTemplateParent.addView(itemView);
                checkForClearTemplateVisibility();
            }
        }else{
            llTemplateBar.setVisibility(View.GONE);
            if(filters!=null) {
                filters.setTemplateList(templateList);
            }
        }
    }

    private void checkForClearTemplateVisibility(){
        rlClearTemplate.setVisibility(View.GONE);
        for (Template _template : templateList){
            if (_template.getIsSelected()==1){
                rlClearTemplate.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    private void toggleFilter(boolean isToggleOn){
        if(appManager.getMapStyleApp(this) == 0) {
            imgFilterIcon.setImageResource(isToggleOn ? R.drawable.filter_applied_black : R.drawable.ic_combined_shape_black);
        }else {
            imgFilterIcon.setImageResource(isToggleOn ? R.drawable.filter_applied_white : R.drawable.ic_combined_shape);
        }
        imgSunFace.setBackgroundResource(isToggleOn ? R.drawable.ic_sad_face : R.drawable.ic_sun);
        tvAllClear.setText(isToggleOn ? Restring.getString(this,R.string.no_result_found) : Restring.getString(this,R.string.all_clear));
        String message = isToggleOn ? (appManager.isEnglishLanguage(this) ? Restring.getString(this,R.string.looks_like_there_are_no)+" "+getAppManager().callTaskas(this).toLowerCase()+Restring.getString(this,R.string.s_word).toLowerCase()+" "+Restring.getString(this,R.string.for_the_filters_applied) : Restring.getString(this,R.string.no_task_after_filter)) : (appManager.isEnglishLanguage(this) ? Restring.getString(this,R.string.looks_like_you_have_no)+" "+getAppManager().callTaskas(this).toLowerCase()+Restring.getString(this,R.string.s_word).toLowerCase()+" "+Restring.getString(this,R.string.for_this_day) : Restring.getString(this,R.string.no_task_message));
        tvNoTaskMessage.setText(message);
    }

    /**
     * Show the notification count if present
     */
    public void manageNotificationBadge() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int TaskNotifyCount = new NotificationOperations(HomeActivity.this).getAllNotifications().size();
                    if (TaskNotifyCount > 0) {
                        tvNotificationsCount.setText(String.format(Locale.getDefault(), "%d", TaskNotifyCount));
                        tvNotificationsCount.setVisibility(View.VISIBLE);

                    } else {
                        tvNotificationsCount.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("current_date", currentDate);
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * This method handle the tutorials views, which animates with respect to swipes.
     * Moves the tutorial forward by one step.
     */
    private void swipeRightTutorials(){
        if(tutorialSwitch==0){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,tutorialSwitch);
        }else if(tutorialSwitch==1){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,rlTask,imgTutorialTaskArrow,tvTutorialTaskDetail,tutorialSwitch);
        }else if(tutorialSwitch==2){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialTaskArrow,rlTask,tvTutorialTaskDetail,imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,tutorialSwitch);
        }else if(tutorialSwitch==3){
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,tutorialSwitch);
        }else if(tutorialSwitch==4){
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams)rlBottomTutorial.getLayoutParams();
            params.setMargins(0, 0, 0, Utils.dpToPx(this, 60.0F));

            rlBottomTutorial.setLayoutParams(params);
            slideInLeftAnim(imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,imgTutorialNewTaskArrow,btnTutorialNewOrder,tvTutorialNewTask,tutorialSwitch);
            tvTutorialsNext.setText((Restring.getString(this,R.string.done_text)));
        }
    }

    /**
     * This method handle the tutorials views, which animates with respect to swipes.
     * Moves the tutorial back by one step.
     */
    private void swipeLeftTutorials(){
        if(tutorialSwitch==5){
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams)rlBottomTutorial.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            tvTutorialsNext.setText((Restring.getString(this,R.string.next_text)));
            slideInRightAnim(imgTutorialNewTaskArrow,btnTutorialNewOrder,tvTutorialNewTask,imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,tutorialSwitch);
            rlBottomTutorial.setLayoutParams(params);
        }else if(tutorialSwitch==4){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialFilterArrow,imgTutorialFilter,tvTutorialFilter,imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,tutorialSwitch);
        }else if(tutorialSwitch==3){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialSlideArrow,llTutorialSlide,tvTutorialSwipe,rlTask,imgTutorialTaskArrow,tvTutorialTaskDetail,tutorialSwitch);
        }else if(tutorialSwitch==2){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialTaskArrow,rlTask,tvTutorialTaskDetail,imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,tutorialSwitch);
        }else if(tutorialSwitch==1){
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,tutorialSwitch);
        }
    }

    /**
     * Begin the tutorials from this function
     */
    private void startTutorial(){
        setTutorialTask();
        fadeOutAnim(imgTutorialFilterArrow,0);
        fadeOutAnim(imgTutorialNewTaskArrow,1);
        Utils.setVisibility(View.GONE,imgTutorialSlideArrow,imgTutorialCalenderArrow,imgTutorialTaskArrow,imgTutorialFilter,
                rlTask,llTutorialSlide,tvDateTutorials,tvTutorialFilter,tvTutorialCalender,tvTutorialSwipe,tvTutorialTaskDetail,
                imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,btnTutorialNewOrder,tvTutorialNewTask,imgTutorialNewTaskArrow,imgTutorialFilterArrow);
        tutorialSwitch = 1;
        setTutorialImageAnimation();
        stopTutorialTouchListener();
        slideInRightAnim(imgTutorialCalenderArrow,tvDateTutorials,tvTutorialCalender,imgTutorialMenuArrow,imgTutorialMenu,tvTutorialMenu,tutorialSwitch);    }

    /**
     * Skip tutorials from this function
     */
    private void skipTutorial(){
        clearTutorialImageAnimation();
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)rlBottomTutorial.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        fadeOutAnim(imgTutorialFilterArrow,0);
        fadeOutAnim(imgTutorialNewTaskArrow,0);
        manageTutorialUi(0);
        fadeOutAnim(imgTutorialMenu,0);
        fadeOutAnim(imgTutorialMenuArrow,0);
        fadeOutAnim(tvTutorialMenu,0);
        tvTutorialsNext.setText((Restring.getString(this,R.string.next_text)));
        Utils.setVisibility(View.GONE,imgTutorialSlideArrow,imgTutorialCalenderArrow,imgTutorialTaskArrow,btnTutorialNewOrder,
                tvTutorialNewTask,imgTutorialFilterArrow,
                imgTutorialNewTaskArrow,imgTutorialFilter,rlTask,
                llTutorialSlide,tvDateTutorials,tvTutorialFilter,tvTutorialSwipe,tvTutorialCalender,tvTutorialTaskDetail,rlTutorialParent);
    }

    private void manageTutorialUi(int position){
        int count = llIndicators.getChildCount();
        tutorialSwitch = position;
        for(int i=0;i<count;i++) {
            View child = llIndicators.getChildAt(i);
            child.setBackgroundResource(R.drawable.switcher);
        }
        View child = llIndicators.getChildAt(position);
        child.setBackgroundResource(R.drawable.switcher_filled);
    }

    private void slideInLeftAnim(final View previousArrowImage, final View previousTopMenu, final View previousText, final View nextArrowImage,
                                 final View nextTopMenu, final View nextText, final int position) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousArrowImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(100).playOn(previousArrowImage);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                previousTopMenu.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideOutLeft).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousText.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextTopMenu.setVisibility(View.VISIBLE);
                                        nextArrowImage.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        YoYo.with(Techniques.SlideInLeft).withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                nextText.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                startTutorialTouchListener();
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        }).duration(500).playOn(nextText);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(100).playOn(nextTopMenu);
                                manageTutorialUi(position+1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).duration(100).playOn(nextArrowImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(previousText);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(100).playOn(previousTopMenu);
    }

}
