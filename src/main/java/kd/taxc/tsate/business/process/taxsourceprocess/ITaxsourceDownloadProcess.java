/*
 * Besides IProcess, a tax source download process exposes two Actions over one task context:
 * dowload to start a download and refresh to fetch its results.
 */
package kd.taxc.tsate.business.process.taxsourceprocess;

import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.TaxsourceDownloadTaskContext;

/**
 * 税源下载方案-接口
 */
public interface ITaxsourceDownloadProcess extends IProcess {
    Action dowload(TaxsourceDownloadTaskContext ctx);

    Action refresh(TaxsourceDownloadTaskContext ctx);
}
