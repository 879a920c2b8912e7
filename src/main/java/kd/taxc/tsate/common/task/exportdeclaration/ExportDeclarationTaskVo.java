package kd.taxc.tsate.common.task.exportdeclaration;

import kd.taxc.tsate.common.task.TaskBaseVo;

/**
 * 报关单下载任务参数
 */
public class ExportDeclarationTaskVo extends TaskBaseVo {
}
