/*
 * Parameters of one electronic draft query run for the accounts of one bank category: the holding
 * type, draft types, accounts, interface types, task and dates.
 */
package kd.tmc.cdm.common.property;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Parameters of one electronic draft query run for the accounts of one bank category.
 */
public class QueryEleDraftParamProp {

    /**
     * Set through setBank_cate and read here only by toString, where it prints as bank_cate=…; an
     * unset value prints as null.
     */
    private String bank_cate;
    private String querySignal;
    /**
     * The list, account and map fields start empty and have no setters, so callers fill them
     * through the getters, which hand out these same instances; a change made through a getter is
     * seen by toString and by every later reader.
     */
    private List<String> draftTypeList = new ArrayList<>();
    private List<DynamicObject> bankAccountList = new ArrayList<>();
    private Long taskId;
    private Map<String, List<String>> interfaceTypeMap = new HashMap<>();
    private Date startdate;
    private Date endDate;

    public void setBank_cate(String bank_cate) {
        this.bank_cate = bank_cate;
    }

    public void setQuerySignal(String querySignal) {
        this.querySignal = querySignal;
    }

    public List<String> getDraftTypeList() {
        return draftTypeList;
    }

    public List<DynamicObject> getBankAccountList() {
        return bankAccountList;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Map<String, List<String>> getInterfaceTypeMap() {
        return interfaceTypeMap;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        // Prints only each account's pk value, in list order, instead of the whole records; the
        // list is sized to the account count, and an empty account list prints as [].
        List<Object> accountIds = new ArrayList<>(bankAccountList.size());
        for (DynamicObject account : bankAccountList) {
            accountIds.add(account.getPkValue());
        }
        // Unset fields print as null, e.g. taskId=null, and the two dates print through
        // Date.toString.
        return "QueryEleDraftParamProp{bank_cate=" + bank_cate + ", querySignal=" + querySignal
                + ", draftTypeList=" + draftTypeList + ", bankAccountIds=" + accountIds + ", taskId=" + taskId
                + ", interfaceTypeMap=" + interfaceTypeMap + ", startdate=" + startdate + ", endDate=" + endDate + "}";
    }
}
