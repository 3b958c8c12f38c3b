/*
 * Holds one history entry that is either a calculation, with process, localized result and a unit
 * suffix, or a free-text remark, told apart by IsRemark being 0 or 1. Each constructor fills the
 * unused side with empty strings, so getters on the two kinds return "" rather than null.
 */
package com.quaravik.camera.data;

import android.content.Context;

import com.quaravik.camera.util.CommonUtils;

public class RecordInfo {
    private String CalcProcess;
    private String CalcResult;
    private String CalcResultSuffix;
    private int IsRemark;
    private String Remark;

    /**
     * Leaves every string null and IsRemark 0, so such an entry reads as a calculation.
     */
    public RecordInfo() {
    }

    public RecordInfo(Context context, String CalcProcess, String CalcResult) {
        this.IsRemark = 0;
        this.Remark = "";
        this.CalcProcess = CalcProcess;
        // The parameter is reassigned so the localized text, not the raw argument, is both stored
        // and passed to getChineseUnit; the suffix therefore matches what getCalcResult returns.
        CalcResult = CommonUtils.localize(context, CalcResult);
        this.CalcResult = CalcResult;
        this.CalcResultSuffix = CommonUtils.getChineseUnit(context, CalcResult);
    }

    public RecordInfo(String remark) {
        this.IsRemark = 1;
        this.Remark = remark;
        this.CalcResult = "";
        this.CalcProcess = "";
        this.CalcResultSuffix = "";
    }

    public String getCalcProcess() {
        return this.CalcProcess;
    }

    public String getCalcResult() {
        return this.CalcResult;
    }

    public String getCalcResultSuffix() {
        return this.CalcResultSuffix;
    }

    public int getIsRemark() {
        return this.IsRemark;
    }

    public String getRemark() {
        return this.Remark;
    }

    public void setCalcProcess(String calcProcess) {
        this.CalcProcess = calcProcess;
    }

    public void setCalcResult(String calcResult) {
        this.CalcResult = calcResult;
    }

    public void setCalcResultSuffix(String calcResultSuffix) {
        this.CalcResultSuffix = calcResultSuffix;
    }

    public void setIsRemark(int isRemark) {
        // Accepts any int, though the constructors only ever set 0 or 1.
        this.IsRemark = isRemark;
    }

    public void setRemark(String remark) {
        this.Remark = remark;
    }
}
