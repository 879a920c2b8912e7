/*
 * Defines the processing of downloaded export declaration data as two steps: a subclass converts
 * the channel's raw rows, then saves the converted rows. handle runs them in that order and stops
 * after a failed conversion.
 */
package kd.taxc.tsate.business.exportdeclaration;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

/**
 * 出口报关单下载数据处理：先转换通道数据，再保存
 */
public abstract class AbstractExportDeclarationInputDataHandlerService {

    /**
     * 转换通道返回的报关单数据
     */
    public abstract TaxResult<List<Map<String, Object>>> dataConvert(List rawData, ExportDeclarationTaskVo vo);

    /**
     * 保存转换后的报关单数据，data为成功条数
     */
    public abstract TaxResult saveData(List convertData, ExportDeclarationTaskVo vo);

    /**
     * 转换失败时返回转换结果，否则返回保存结果
     */
    public TaxResult handle(List rawData, ExportDeclarationTaskVo vo) {
        TaxResult<List<Map<String, Object>>> convertResult = dataConvert(rawData, vo);
        if (!convertResult.isSuccess()) {
            // A failed conversion is returned as it is, and saveData is never called with partial
            // data.
            return convertResult;
        }
        // saveData receives the converted list from dataConvert, not the raw data.
        return saveData(convertResult.getData(), vo);
    }
}
