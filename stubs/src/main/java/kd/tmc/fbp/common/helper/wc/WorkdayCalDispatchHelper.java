/*
 * Stand-in of the treasury framework's work-calendar service. It answers from the calendar records
 * of the store: a calendar may list days in its entry "dateentry", each row with "date" and
 * "workday" (true for a working day, false for a day off). A day no row lists is a working day
 * from Monday to Friday and a day off on Saturday and Sunday. With several calendars the day must
 * be a working day in each.
 */
package kd.tmc.fbp.common.helper.wc;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public final class WorkdayCalDispatchHelper {

    public static boolean isWorkday(String calendarEntity, Long[] calendarIds, Date date) {
        String day = DateUtils.formatString(date, "yyyy-MM-dd");
        for (Long calendarId : calendarIds) {
            DynamicObject calendar = BusinessDataServiceHelper.loadSingle(calendarId, calendarEntity);
            if (!isWorkday(calendar, day, date)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWorkday(DynamicObject calendar, String day, Date date) {
        if (calendar != null) {
            for (DynamicObject row : calendar.getDynamicObjectCollection("dateentry")) {
                if (day.equals(DateUtils.formatString(row.getDate("date"), "yyyy-MM-dd"))) {
                    return row.getBoolean("workday");
                }
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY;
    }
}
