/*
 * Dialog form data: a number, a project name, the list of selectable options and a separate
 * selectNode. All fields are plain and start null.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

import java.util.List;

/**
 * 弹窗表单数据
 */
public class PopupFromDataVo {

    private String number;

    private String projectName;

    private List<SelectOptionVo> selectOptions;

    /**
     * A single SelectOptionVo held apart from selectOptions. Nothing here requires it to be one of
     * the listed options.
     */
    private SelectOptionVo selectNode;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public List<SelectOptionVo> getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(List<SelectOptionVo> selectOptions) {
        this.selectOptions = selectOptions;
    }

    public SelectOptionVo getSelectNode() {
        return selectNode;
    }

    public void setSelectNode(SelectOptionVo selectNode) {
        this.selectNode = selectNode;
    }
}
