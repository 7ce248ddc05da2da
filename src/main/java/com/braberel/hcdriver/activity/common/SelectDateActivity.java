/*
 * Shows a month calendar and returns the tapped day to the caller as a yyyy-MM-dd string in the
 * "dateStr" extra with RESULT_OK. currentMonth holds the displayed month; buildMonthDays turns it
 * into a Sunday-first grid of Calendar cells, and refreshDayGrid binds those cells to the
 * TextViews in dayIds and shows only the week rows in use. The previous and next buttons shift
 * currentMonth by one month, then refresh the title and grid. days and dayViews are replaced
 * together on each rebuild, so a tapped view's index in dayViews picks the matching date in days.
 */
package com.braberel.hcdriver.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择页
 */
public class SelectDateActivity extends SuperActivity {

    private ImageView prevMonthButton, nextMonthButton;	//上下月
    /**
     * One TextView per grid cell, index-aligned with days; null until the first refreshDayGrid.
     */
    private TextView[] dayViews;

    /**
     * Six week rows, enough for the largest grid buildMonthDays returns (42 cells).
     */
    private int[] lineIds = {
            R.id.layoutDateLine0,
            R.id.layoutDateLine1,
            R.id.layoutDateLine2,
            R.id.layoutDateLine3,
            R.id.layoutDateLine4,
            R.id.layoutDateLine5,
    };

    /**
     * Cell views in row-major order, seven per row, matching the rows in lineIds; index i sits in
     * row i / 7.
     */
    private int[] dayIds = {
            R.id.textViewDate0,
            R.id.textViewDate1,
            R.id.textViewDate2,
            R.id.textViewDate3,
            R.id.textViewDate4,
            R.id.textViewDate5,
            R.id.textViewDate6,

            R.id.textViewDate7,
            R.id.textViewDate8,
            R.id.textViewDate9,
            R.id.textViewDate10,
            R.id.textViewDate11,
            R.id.textViewDate12,
            R.id.textViewDate13,

            R.id.textViewDate14,
            R.id.textViewDate15,
            R.id.textViewDate16,
            R.id.textViewDate17,
            R.id.textViewDate18,
            R.id.textViewDate19,
            R.id.textViewDate20,

            R.id.textViewDate21,
            R.id.textViewDate22,
            R.id.textViewDate23,
            R.id.textViewDate24,
            R.id.textViewDate25,
            R.id.textViewDate26,
            R.id.textViewDate27,

            R.id.textViewDate28,
            R.id.textViewDate29,
            R.id.textViewDate30,
            R.id.textViewDate31,
            R.id.textViewDate32,
            R.id.textViewDate33,
            R.id.textViewDate34,

            R.id.textViewDate35,
            R.id.textViewDate36,
            R.id.textViewDate37,
            R.id.textViewDate38,
            R.id.textViewDate39,
            R.id.textViewDate40,
            R.id.textViewDate41,
    };
    private Calendar[] days;	//日期数组
    /**
     * Only year and month matter for display; after the first grid build its day is 1, because
     * buildMonthDays sets that on the object it receives.
     */
    private Calendar currentMonth = Calendar.getInstance();	//当前月


    /**
     * 某月的日期列表
     */
    private Calendar[] buildMonthDays(Calendar month) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Changes the passed Calendar itself, so currentMonth is moved to its 1st here.
        month.set(Calendar.DATE, 1);	//月1号

        // Calendar numbers Sunday 1 through Saturday 7, so weekDay - 1 cells of the previous month
        // precede the 1st and column 0 is Sunday.
        int weekDay = month.get(Calendar.DAY_OF_WEEK);	//1号是星期几

        int maxDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);	//本月有多少天
        // Rounds up to whole weeks: a 31-day month starting Saturday gives (31 + 7 + 7) / 7 * 7 =
        // 42, a 28-day month starting Sunday gives (28 + 1 + 7) / 7 * 7 = 35; the grid holds 35 or
        // 42 cells with at least two days of the next month at the end.
        int count = (maxDay + weekDay + 7) / 7 * 7;

        Calendar days[] = new Calendar[count];
        for (int i = 0 ; i < days.length ; i++) {
            days[i] = Calendar.getInstance();
            days[i].set(Calendar.YEAR, month.get(Calendar.YEAR));
            days[i].set(Calendar.MONTH, month.get(Calendar.MONTH));
            days[i].set(Calendar.DAY_OF_MONTH, 1);
            // Each cell starts at the 1st and moves i - weekDay + 1 days; with the 1st on a
            // Wednesday (weekDay 4), cell 0 is three days earlier and cell 3 is the 1st. add rolls
            // across month and year ends.
            days[i].add(Calendar.DATE, i - weekDay + 1);
        }

        return days;
    }


    /**
     * 标题日期
     */
    private String formatMonthTitle() {
        String str = "";
        if (currentMonth != null) {
            // MONTH is zero-based, hence the + 1; index 0 shows as 1月.
            str = "" + currentMonth.get(Calendar.YEAR) + "年" + (currentMonth.get(Calendar.MONTH) + 1) + "月";
        }

        return str;
    }


    /**
     * 刷新日期表格
     */
    private void refreshDayGrid() {
        days = buildMonthDays(currentMonth);
        // Sized to the new grid, so dayViews always matches days in length.
        dayViews = new TextView[days.length];

        //隐藏/显示某一周
        for (int i = 0 ; i < lineIds.length ; i++) {
            // All six rows are hidden first so a row left from a six-week month does not stay
            // visible when the new grid has five weeks.
            LinearLayout layout = (LinearLayout) findViewById(lineIds[i]);
            layout.setVisibility(View.INVISIBLE);
        }

        //遍历日期
        int lineCount = 0;
        for (int i = 0 ; i < days.length ; i++) {
            int day = days[i].get(Calendar.DAY_OF_MONTH);

            // lineCount counts the 1sts seen: 0 for leading previous-month cells, 1 inside the
            // displayed month, 2 for trailing next-month cells, which drives the gray or black
            // choice below.
            if (day == 1) {
                lineCount++;
            }
            dayViews[i] = (TextView) findViewById(dayIds[i]);
            dayViews[i].setText("" + day);
            dayViews[i].setOnClickListener(this);
            if (lineCount == 0 || lineCount == 2) {
                dayViews[i].setTextColor(resources.getColor(R.color.gray));
            } else {
                dayViews[i].setTextColor(resources.getColor(R.color.black));
            }

            //隐藏/显示某一周
            if (i % 7 == 0) {
                // The first cell of each week makes its row visible, so rows from count / 7 onward
                // stay hidden.
                int line = i / 7;
                LinearLayout layout = (LinearLayout) findViewById(lineIds[line]);
                layout.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * 刷新标题日期
     */
    private void updateMonthTitle() {
        TextView textViewMonth = (TextView) findViewById(R.id.textViewMonth);
        textViewMonth.setText(formatMonthTitle());
    }


    /**
     * 初始化上下月按钮
     */
    private void initMonthButtons() {
        prevMonthButton = (ImageView) findViewById(R.id.imageViewMonthPre);
        prevMonthButton.setOnClickListener(this);
        nextMonthButton = (ImageView) findViewById(R.id.imageViewMonthNext);
        nextMonthButton.setOnClickListener(this);

        updateMonthTitle();
    }


    private void initTitleBar() {
        setTitle("选择日期");
        setupBackButton();
    }

    public void initScreen() {
        initTitleBar();

        initMonthButtons();

        refreshDayGrid();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == prevMonthButton) {
            // currentMonth already sits on day 1 here, so adding a month never clamps a day such
            // as 31 into a shorter month.
            currentMonth.add(Calendar.MONTH, -1);
            updateMonthTitle();
            refreshDayGrid();
        } else if (view == nextMonthButton) {
            currentMonth.add(Calendar.MONTH, 1);
            updateMonthTitle();
            refreshDayGrid();
        }

        //遍历日历
        if (dayViews != null && dayViews.length > 0) {
            // Also runs after a month-button click; those buttons are not in dayViews, so only a
            // cell tap matches. Cells from adjacent months are selectable and return their own
            // dates.
            for (int i = 0 ; i < dayViews.length ; i++) {
                if (view == dayViews[i]) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String dateStr = sdf.format(days[i].getTime());
                    Intent intent = new Intent();
                    intent.putExtra("dateStr", dateStr);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_date);

        initScreen();

        buildMonthDays(Calendar.getInstance());
    }

}
