/*
 * Decides whether electronic-bill operations may run now, and checks related bill data.
 * isCorrectTimeToEB first looks up the company's work calendar through isExistByOrgID. On a
 * calendar non-workday it marks every NoteResult as an error. Otherwise isWorkTime compares the
 * current second of the day with the company's start and end parameters, converting values with
 * time2Second, second2Time and setDateToHHMMSS. isBackInfoSeries checks that an endorsement chain
 * links up, existCalendar checks for an enabled yearly calendar, and isInternalUnit matches a name
 * against customers, suppliers and organizations. All methods are static and share only the logger
 * and the application id.
 */
package kd.tmc.cdm.business.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.wc.WorkdayCalDispatchHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 
 * <p>电票的统一控制类
 *
 */
public class EleBillCommonHelper {
	private static final Log logger = LogFactory.getLog(EleBillCommonHelper.class);
	/**
	 * Looked up once when the class loads and reused by isWorkTime; isExistByOrgID and
	 * isInternalUnit fetch the same id again themselves.
	 */
	public static final String appId = AppMetadataCache.getAppInfo("cdm").getId();

	/**
	 * 校验背书记录是否连续,业务代码为02、17的记录不参与校验
	 * 每条记录的被背书人需与上一条参与校验记录的背书人一致
	 */
	public static boolean isBackInfoSeries(DynamicObjectCollection sideInfos) {
		// Holds the endorser of the last checked record. Records with code 02 or 17 are skipped
		// without updating it. For records A (endorser X), a 17 record, then B (endorsee X), B is
		// compared with A and the chain passes.
		String preEndorser = "";
		boolean hasPre = false;
		for (int i = 0; i < sideInfos.size(); i++) {
			if (!"02".equals(sideInfos.get(i).getString("businesscode")) && !"17".equals(sideInfos.get(i).getString("businesscode"))) {
				String endorse = sideInfos.get(i).getString("endorsee");
				// The first checked record has no predecessor, so its endorsee is never compared.
				if (hasPre && !endorse.equals(preEndorser)) {
					return Boolean.FALSE;
				}
				preEndorser = sideInfos.get(i).getString("endorser");
				hasPre = true;
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * 判断是否符合发送电票的时间。当前时间在工作日，且时间在参数设定的区间内。
	 * @param result 不符合时写入错误信息的结果集
	 * @param companyId 公司
	 * @return 当符合条件时，返回true
	 */
	public static boolean isCorrectTimeToEB(List<NoteResult> result, Long companyId) {

		// Only NumberFormatException is intercepted, which is raised when a work-time parameter is
		// not integer text. It is logged and rethrown unchanged, so callers still see the failure.
		try {
			Date rightNowDate = new Date();
			//判断当前时间是不是工作日---start
			DynamicObject workcalendarDy = isExistByOrgID(companyId);

			// With no calendar configured, the workday check is skipped and only the time window
			// applies.
			if (null != workcalendarDy) {
				boolean isWorkDay = WorkdayCalDispatchHelper.isWorkday(workcalendarDy.getDataEntityType().getName(),
						new Long[]{workcalendarDy.getLong("id")}, DateUtils.getDataFormat(rightNowDate, true));

				if (isWorkDay) {
					return isWorkTime(companyId, rightNowDate, result);
				}

				// Every result in the list gets the same error, so the whole batch is rejected;
				// the list is changed in place.
				for (NoteResult noteResult : result) {
					noteResult.setStatusCode(EBResultStatusCode.ERROR);
					noteResult.setErrMsg(ResManager.loadKDString("请在工作时间操作。", "EleBillCommonHelper_1", "tmc-cdm-business", new Object[0]));
				}
				return Boolean.FALSE;
			}
			//判断当前时间是不是工作日---end

			return isWorkTime(companyId, rightNowDate, result);
		} catch (NumberFormatException e) {
			logger.error("EleBillCommonHelper.isCorrectTimeToEB Exception :", e);
			throw e;
		}
	}

	private static boolean isWorkTime(Long companyId, Date rightNowDate, List<NoteResult> result) {


		//判断当前时间是否在参数设定的电票工作时间区间内
		Object eleBillWorkTimeS = SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "elebillworktime_start");
		Object eleBillWorkTimeE = SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "elebillworktime_end");
		// Both parameters must hold integer text, or parseInt throws the NumberFormatException
		// that isCorrectTimeToEB logs and rethrows.
		int eleBillWorkTimeIntS = Integer.parseInt(eleBillWorkTimeS.toString());
		int eleBillWorkTimeIntE = Integer.parseInt(eleBillWorkTimeE.toString());
		// Timing starts here and is logged by costTime on each of the three return paths.
		long startTime = System.currentTimeMillis();
		//参数为负数时不限制工作时间
		if (-1 < eleBillWorkTimeIntS && -1 < eleBillWorkTimeIntE) {
			String eleBillWorkTimeSS = second2Time(Integer.parseInt(eleBillWorkTimeS.toString()));
			String eleBillWorkTimeSE = second2Time(Integer.parseInt(eleBillWorkTimeE.toString()));
			String rightNowTime = setDateToHHMMSS(rightNowDate);
			// Example: start 32400 and end 64800 display as 09:00:00 and 18:00:00. At 10:30:00 the
			// current value is 37800, which is inside the inclusive range, so the result is true.
			int rightNowTimeToSeconds = time2Second(rightNowTime);


			if (eleBillWorkTimeIntS <= rightNowTimeToSeconds && rightNowTimeToSeconds <= eleBillWorkTimeIntE) {
				long endTime = System.currentTimeMillis();
				costTime(startTime, endTime);
				return Boolean.TRUE;
			}

			// Outside the window, each result is flagged with an error that quotes the window in
			// HH:mm:ss form.
			for (NoteResult noteResult : result) {
				noteResult.setStatusCode(EBResultStatusCode.ERROR);
				noteResult.setErrMsg(String.format(ResManager.loadKDString("请在工作时间“%1$s-%2$s” 操作。", "EleBillCommonHelper_0", "tmc-cdm-business", new Object[0]), eleBillWorkTimeSS, eleBillWorkTimeSE));
			}
			long endTime = System.currentTimeMillis();
			costTime(startTime, endTime);
			return Boolean.FALSE;
		}
		long endTime = System.currentTimeMillis();
		costTime(startTime, endTime);
		return Boolean.TRUE;
	}




	/**
	 * 查询系统中是否存在年度工作日设置
	 * @param year 年份
	 * @return true 存在
	 */
	public static boolean existCalendar(int year) {

		// Matches calendars that are enabled and have an entry for the given year. Only existence
		// is checked, not which organization owns the calendar.
		QFilter[] qf = {new QFilter("entitys.year", "=", year), new QFilter("enable", "=", Boolean.TRUE)}; //年度工作日历表体工作日期段维护,有启用的工作日设置
		return QueryServiceHelper.exists("tbd_workcalendar", qf);
	}


	/**
	 * 按参数设定的工作日历来源获取组织的工作日历
	 * @param companyId 组织
	 * @return 工作日历,未设置时返回null
	 */
	public static DynamicObject isExistByOrgID(long companyId) {

		DynamicObject workcalendar = null;
		String appId = AppMetadataCache.getAppInfo("cdm").getId();
		String workCalendarDatasource = (String) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "workcalendardatasource");
		// The source parameter, compared case-insensitively, selects which calendar parameter is
		// read. An empty or unrecognised source leaves the result null, which isCorrectTimeToEB
		// treats as having no calendar.
		if (EmptyUtil.isNoEmpty(workCalendarDatasource)) {
			if ("tmc".equalsIgnoreCase(workCalendarDatasource)) {
				//工作日历为本地的时候
				workcalendar = (DynamicObject) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "workcalendar");
			} else if ("cts".equalsIgnoreCase(workCalendarDatasource)) {
				workcalendar = (DynamicObject) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "workcalendar_cts");
			}
		}
		return workcalendar;

	}


	public static String second2Time(Integer seconds) {
		// Null or negative input gives 00:00:00. Hours are not wrapped at 24, so 90000 gives
		// 25:00:00. For example, 3725 gives 01:02:05.
		if (null == seconds || seconds < 0) {
			return "00:00:00";
		} else {
			int hour = (seconds / 3600);
			int minute = ((seconds % 3600) / 60);
			int second = (seconds % 60);

			String timeFormat = "";
			timeFormat = ((hour < 10) ? ("0" + hour) : hour) + ":";
			timeFormat += ((minute < 10) ? ("0" + minute) : minute) + ":";
			timeFormat += (second < 10) ? ("0" + second) : second;
			return timeFormat;
		}
	}

	public static int time2Second(String timeFormat) {
		// Expects text with two colons, as produced by setDateToHHMMSS. For example, 01:02:05
		// gives 3600 + 120 + 5 = 3725. A string missing a colon makes substring throw.
		int index1 = timeFormat.indexOf(":");
		int index2 = timeFormat.indexOf(":", index1 + 1);
		int hh = Integer.parseInt(timeFormat.substring(0, index1));
		int mi = Integer.parseInt(timeFormat.substring(index1 + 1, index2));
		int ss = Integer.parseInt(timeFormat.substring(index2 + 1));
		return hh * 60 * 60 + mi * 60 + ss;
	}

	/**
	 * 时间转为HH:mm:ss格式的字符
	 */
	public static String setDateToHHMMSS(Date newDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String newDateStr = dateFormat.format(newDate);
		// Index 11 skips the ten-character date and the following space, leaving HH:mm:ss in the
		// JVM default time zone.
		return newDateStr.substring(11);
	}

	private static void costTime(long startTime, long endTime) {
		logger.info("EleBillCommonHelper.isCorrectTimeToEB start time ={}", (startTime));
		logger.info("EleBillCommonHelper.isCorrectTimeToEB end time ={}", (endTime));
		logger.info("EleBillCommonHelper.isCorrectTimeToEB cost time ={}", (endTime - startTime));
	}



	/**
	 * 判断是否为内部单位
	 *
	 * @return 不是则返回false<br/>
	 * 是则返回true
	 */
	@SdkDeprecated
	public static boolean isInternalUnit(String value, DynamicObject company) {

		// A null company reads the parameter for organization 0.
		long orgId = company == null ? 0 : company.getLong("id");
		// The auto-sign-in parameter gates the whole check; when it is false, the name is never
		// looked up.
		boolean isAutoSignIn = (Boolean) SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), "08", orgId, "isautosignin");
																									//非自动签约，返回false
		if (!isAutoSignIn) {
			return Boolean.FALSE;
		}
		// The same filter, exact name plus status C, is reused for customers, suppliers and
		// organizations.
		QFilter nameQFilter = new QFilter("name", "=", value);
		nameQFilter.and(new QFilter("status", "=", "C"));
		DynamicObject[] customerArr = TmcDataServiceHelper.load("bd_customer", "id,internal_company", //客户校验
				new QFilter[]{nameQFilter});
		if (customerArr.length > 0) {
			// Only the first matching customer is inspected, and it counts as internal when its
			// internal company field is set. Suppliers follow the same rule.
			DynamicObject internalCompany = customerArr[0].getDynamicObject("internal_company");
			if (!ObjectUtils.isEmpty(internalCompany)) {
				return Boolean.TRUE;
			}
		}
		DynamicObject[] supplierArr = TmcDataServiceHelper.load("bd_supplier", "id,internal_company", //供应商校验
				new QFilter[]{nameQFilter});
		if (supplierArr.length > 0) {
			DynamicObject internalCompany = supplierArr[0].getDynamicObject("internal_company");
			if (!ObjectUtils.isEmpty(internalCompany)) {
				return Boolean.TRUE;
			}
		}

		DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id", //业务单元校验
				new QFilter[]{nameQFilter});
		// For organizations, any match is enough.
		if (orgArr.length > 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
