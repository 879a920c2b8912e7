/*
 * Builds "tsate_taxsource" records, compares them with the original bills they describe, and
 * writes their data back into those bills. Records are built from an ITaxsourceParser and saved.
 * Each record is then matched to a bill by taxsourcenumber, in the bill entity that
 * TaxsourceMetaMapInfo picks for its TaxSourceTypeEnum. The bill is diffed against the metadata
 * XML in the record's bw_tag, which sets diffstatus, updatestatus and kdtaxsourcenumber. The
 * update path lets an AbstractTaxsourceUpdate subclass apply each record to its bill, saves the
 * bills, deletes the collected entries and stamps the records. The only static state is the
 * logger; everything else passes through arguments and DynamicObject fields.
 */
package kd.taxc.tsate.business.taxsource;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.meta.MetaXmlUtil;
import kd.taxc.bdtaxr.common.meta.bean.DifferDetail;
import kd.taxc.bdtaxr.common.meta.constant.DiffEnum;
import kd.taxc.bdtaxr.common.meta.matcher.IMetaXmlRowMatcher;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.taxsource.matcher.TaxsourceRowMatcherEnum;
import kd.taxc.tsate.business.taxsource.updata.AbstractTaxsourceUpdate;
import kd.taxc.tsate.business.taxsource.updata.DefaultTaxsourceUpdate;
import kd.taxc.tsate.business.taxsource.updata.TaxsourceUpdateEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxsourceMetaMapInfo;

/**
 * 代征信息业务处理
 *
 */
public class TaxsourceBusiness {

    /**
     * Used only to log a failure while saving diff records in diffWithTaxsourceBillAndSave.
     */
    private static Log LOGGER = LogFactory.getLog(TaxsourceBusiness.class);


    /**
     * 生成代征信息dyn
     *
     * @param parser
     */
    public static DynamicObject newTaxsourceDyn(ITaxsourceParser parser) {
        // The object is only created here, not saved; the save methods below or the caller persist
        // it. Each parser value is copied as is, with no checks.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("tsate_taxsource");
        dyn.set("org", parser.getOrg());
        dyn.set("xzpc", parser.getXzpc());
        dyn.set("maintaxoffice", parser.getMainTaxOffice());
        dyn.set("taxtype", parser.getTaxType()); // 实现类中做解析
        dyn.set("taxsourcetype", parser.getTaxSourceType());
        dyn.set("taxsourcenumber", parser.getTaxSourceNumber());
        dyn.set("taxsourcename", parser.getTaxSourceName());
        dyn.set("takedate", parser.getTakeDate());
        dyn.set("enddate", parser.getEndDate());
        dyn.set("kdtaxsourcenumber", parser.getKdTaxSourceNumber());
        dyn.set("diffstatus", parser.getDiffStatus());
        dyn.set("updatestatus", parser.getUpdateStatus());
        dyn.set("downloaddate", parser.getDownloadDate());
        dyn.set("updatedate",parser.getUpdateDate());
        dyn.set("bw", parser.getBw());
        dyn.set("bw_tag", parser.getBwTag());
        dyn.set("originbw", parser.getOriginBw());
        dyn.set("originbw_tag", parser.getOriginBwTag());
        dyn.set("syzt", parser.getSyzt());
        return dyn;
    }

    /**
     * 生成代征信息dyn并保存
     *
     * @param parser
     * @return
     */
    public static DynamicObject saveTaxsourceDyn(ITaxsourceParser parser) {
        DynamicObject dyn = newTaxsourceDyn(parser);
        // Saves a one-element array, so the returned object is the persisted instance.
        SaveServiceHelper.save(new DynamicObject[]{dyn});
        return dyn;
    }

    /**
     * 生成代征信息dyn并保存
     *
     * @param parserList
     * @return
     */
    public static List<DynamicObject> saveTaxsourceDyns(List<ITaxsourceParser> parserList) {
        // All objects are built before any save, so a parser that throws stops the method before
        // anything is written.
        List<DynamicObject> list = new ArrayList<>(10);
        for (ITaxsourceParser parser : parserList) {
            DynamicObject dyn = newTaxsourceDyn(parser);
            list.add(dyn);
        }

        // Saves in batches of 100. For example, 250 parsers give the ranges [0,100), [100,200) and
        // [200,250). With an empty list the do-while still runs once, with start 0 and end 0, and
        // passes an empty array to save.
        int start = 0;
        do {
            int end = start + 100;
            // Clamps the last batch to the list size so subList never goes past the end.
            end = end >= list.size() ? list.size() : end;
            List<DynamicObject> subList = list.subList(start, end);
            SaveServiceHelper.save(subList.toArray(new DynamicObject[0]));
            start += 100;
        } while (start < list.size());

        return list;
    }

    /**
     * 代征信息列表数据同原始单据对比
     *
     * @param taxsourceIds
     */
    public static Map<Long, DiffEnum> diffWithTaxsourceBill(List<Long> taxsourceIds, List<DynamicObject> dynsAfterDiff, TaxSourceTypeEnum taxSourceTypeEnum, Map<Long, List<DifferDetail>> diffDetails, String opType) {
        // Full records are loaded by id. The taxSourceTypeEnum argument only decides which bill
        // entity is searched; the diff itself reads each record's own type.
        DynamicObject[] taxsourceDyns = BusinessDataServiceHelper.load(taxsourceIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("tsate_taxsource"));
        List<String> taxsourceNumber = new ArrayList<>(10);
        for (DynamicObject dyn : taxsourceDyns) {
            taxsourceNumber.add(dyn.getString("taxsourcenumber"));
        }

        // When a list is given it receives these same loaded instances, so the status changes made
        // below can be persisted by the caller, as diffWithTaxsourceBillAndSave does.
        if (dynsAfterDiff != null) {
            for (DynamicObject dyn : taxsourceDyns) {
                dynsAfterDiff.add(dyn);
            }
        }

        Map<Long,String> taxbillIdWithSourcenumber = new HashMap<>(8);
        // Fills taxbillIdWithSourcenumber with bill id to bill number as a side effect of loading
        // the bills.
        List<DynamicObject> originTaxBillList = loadOriginTaxBillData(taxSourceTypeEnum,taxsourceNumber,taxbillIdWithSourcenumber);
        // Inverts to number → bill id. If two bills share a number, the one iterated later from
        // the HashMap overwrites the other.
        Map<String,Long> sourcenumberWithTaxbillId = new HashMap<>(8);
        for(Map.Entry<Long,String> entry : taxbillIdWithSourcenumber.entrySet()){
            sourcenumberWithTaxbillId.put(entry.getValue(),entry.getKey());
        }

        // Bill ids are unique keys, so the keep-first merge function only guards against
        // duplicates in the loaded array.
        Map<Long,DynamicObject> taxbillIdWithTaxBillDyn = originTaxBillList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (v1,v2) -> v1) );
        Map<DynamicObject, DynamicObject> taxDynWithBillDyn = new HashMap<>(8);
        // A record with no matching bill is mapped to null, and diffWithTaxsourceBillBatch reports
        // that as NODATA.
        for(DynamicObject dyn : taxsourceDyns){
            String taxSourceNumber = dyn.getString("taxsourcenumber");
            Long taxbillId = sourcenumberWithTaxbillId.get(taxSourceNumber);
            DynamicObject taxBillDyn = taxbillIdWithTaxBillDyn.get(taxbillId);
            taxDynWithBillDyn.put(dyn,taxBillDyn);
        }

        // Fills diffDetails with one list per record that has a bill, and sets kdtaxsourcenumber
        // on those records.
        Map<Long, DiffEnum> map = diffWithTaxsourceBillBatch(taxDynWithBillDyn,  diffDetails);
        // 已是差异状态的不再覆盖差异状态
        for (DynamicObject dyn : taxsourceDyns) {
            Long taxsourceId = dyn.getLong("id");
            DiffEnum diffEnum = map.get(taxsourceId);
            if (diffEnum != null) {
                // If the stored status is already DIFF, the new result does not overwrite it and
                // is treated as DIFF for the updatestatus rules below. For example, stored DIFF
                // plus a new NODIFF still gets "0" or "2", not "4".
                if (!DiffEnum.DIFF.getCode().equals(dyn.getString("diffstatus"))) {
                    dyn.set("diffstatus", diffEnum.getCode());
                }else {
                    diffEnum = DiffEnum.DIFF;
                }
                if (diffEnum == DiffEnum.NODATA || diffEnum == DiffEnum.DIFF) {
                    // 比对入口  更新状态为未修改 0
                    // 处理入口  更新状态为修改失败 2
                    if("compare".equals(opType)){
                        dyn.set("updatestatus", "0");
                    }else{
                        dyn.set("updatestatus", "2");
                    }
                }

                // Reached only when the stored status was not DIFF and the new comparison found no
                // difference.
                if (diffEnum == DiffEnum.NODIFF) {
                    dyn.set("updatestatus", "4"); // 不需要修改
                }
                if (diffEnum == DiffEnum.NODATA) {
                    // NODATA records had no bill, so the batch left kdtaxsourcenumber alone; this
                    // clears any earlier link.
                    dyn.set("kdtaxsourcenumber", null); // 无数据清空单号
                }
            }
        }
        // Returns the batch results unchanged, so an entry can read NODIFF even when the record
        // kept its stored DIFF status.
        return map;
    }

    /**
     * 代征信息列表数据同原始单据对比,并保存比对结果
     *
     * @param taxsourceIds
     */
    public static void diffWithTaxsourceBillAndSave(List<Long> taxsourceIds, TaxSourceTypeEnum taxSourceTypeEnum, String opType) {
        List<DynamicObject> dynsAfterDiff = new ArrayList<>(taxsourceIds.size());
        Map<Long, List<DifferDetail>> diffDetails = new HashMap<>(8);
        diffWithTaxsourceBill(taxsourceIds, dynsAfterDiff, taxSourceTypeEnum, diffDetails, opType);
        // Persists the status fields set on the loaded records; records without a result are
        // written back as loaded.
        SaveServiceHelper.update(dynsAfterDiff.toArray(new DynamicObject[0]));
        //处理结果入库
        try {
            // Diff records are saved after the status update. A failure here is only logged, so
            // the status changes already saved stay in place.
            saveTaxsourceDiffRecord(diffDetails);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }


    /**
     * Compares one record with the bill found from its own type and number. Unlike the list
     * version, it sets no diffstatus or updatestatus. The diff details are appended to the
     * caller's diffDetail list, and nothing is added when there is no bill.
     */
    public static DiffEnum diffWithTaxsourceBill(DynamicObject taxsourceDyn, List<DifferDetail> diffDetail) {
        DynamicObject originBillDyn = loadOriginTaxBillData(taxsourceDyn);
        if (originBillDyn == null) {
            // 原始单据查询无数据，返回
            return DiffEnum.NODATA;
        }

        Map<Long,List<DifferDetail>> returnDiffDetails = new HashMap<>(8);
        // Reuses the batch logic through a one-entry map; as a side effect this sets
        // kdtaxsourcenumber on taxsourceDyn.
        Map<Long, DiffEnum> diffResult = diffWithTaxsourceBillBatch(Collections.singletonMap(taxsourceDyn, originBillDyn),returnDiffDetails);
        Long taxsourceId = taxsourceDyn.getLong("id");

        List<DifferDetail> diff = returnDiffDetails.get(taxsourceId);
        if (diff != null) {
            diffDetail.addAll(returnDiffDetails.get(taxsourceId));
        }

        return diffResult.get(taxsourceId);
    }

    /**
     * 批量比对代征信息
     * @param taxsourceDynWithOriginBillDyn 代征信息对象与原始单据对象的映射
     * @param returnDiffDetails 比对结果的最终返回列表
     * @return 比对结果
     */
    public static Map<Long, DiffEnum> diffWithTaxsourceBillBatch(Map<DynamicObject, DynamicObject> taxsourceDynWithOriginBillDyn, Map<Long, List<DifferDetail>> returnDiffDetails) {
        // Result per record id: NODATA when the paired bill is null, otherwise DIFF or NODIFF from
        // the metadata XML comparison.
        Map<Long, DiffEnum> diffResult = new HashMap<>(8);
        for(Map.Entry<DynamicObject, DynamicObject> entry : taxsourceDynWithOriginBillDyn.entrySet()) {
            DynamicObject taxsourceDyn = entry.getKey();
            DynamicObject originBillDyn = entry.getValue();
            Long taxsourceId = taxsourceDyn.getLong("id");
            if (originBillDyn == null) {
                diffResult.put(taxsourceId, DiffEnum.NODATA);
                continue;
            }
            // 代征种类
            TaxSourceTypeEnum taxSourceTypeEnum = TaxSourceTypeEnum.valueOfId(taxsourceDyn.getLong("taxsourcetype.id"));
            TaxsourceMetaMapInfo taxsourceMetaMapInfo = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxSourceTypeEnum);
            String originBillTaxsourceNumber = originBillDyn.getString(taxsourceMetaMapInfo.getTaxsourceNumberKey());
            taxsourceDyn.set("kdtaxsourcenumber", originBillTaxsourceNumber); // 关联原单号

            // 元数据比对
            String metaXmlDataBw = taxsourceDyn.getString("bw_tag");
            IMetaXmlRowMatcher rowMatcher = TaxsourceRowMatcherEnum.getRowMatcherInstance(taxSourceTypeEnum);
            // Compares the loaded bill with the XML in bw_tag; the row matcher for the type
            // decides which bill entry rows correspond to XML rows.
            List<DifferDetail> metaXmlDiff = MetaXmlUtil.diffDynWithMetaXml(originBillDyn, metaXmlDataBw, rowMatcher);
            // Details are stored even when no entry is DIFF, so every record that has a bill gets
            // a diff record later. Records with a null bill get none.
            if(returnDiffDetails != null){
                returnDiffDetails.put(taxsourceId,metaXmlDiff);
            }
            boolean isSame = true;
            // A single DIFF entry marks the whole record DIFF; an empty detail list gives NODIFF.
            for(DifferDetail detail : metaXmlDiff) {
                if(detail.getDiffEnum() == DiffEnum.DIFF) {
                    isSame = false;
                    break;
                }
            }
            diffResult.put(taxsourceId,!isSame ? DiffEnum.DIFF : DiffEnum.NODIFF);

        }
        return diffResult;
    }

    /**
     * Writes each record's XML data into its original bill, creating the bill when none exists,
     * then marks the record as updated ("1") or as having created a bill ("5"). The updater is
     * called in this order: the setters, initBeforeUpdate, updateTaxsourceOriginBill once per
     * record, afterUpdate, then getDeleteEntrys after the bills are saved.
     */
    public static void updateWithTaxsourceBill(List<Long> taxsourceIds, TaxSourceTypeEnum taxSourceTypeEnum) {
        TaxsourceMetaMapInfo metaMap = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxSourceTypeEnum);
        DynamicObject[] taxsourceDyns = BusinessDataServiceHelper.load(taxsourceIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("tsate_taxsource"));
        List<String> taxsourceNumbers = Arrays.stream(taxsourceDyns).map(dyn -> dyn.getString("taxsourcenumber")).collect(Collectors.toList());

        // No id map is needed here, so null skips that fill.
        List<DynamicObject> originBillDyns = loadOriginTaxBillData(taxSourceTypeEnum, taxsourceNumbers,null);

        // Bills are indexed by their number, keeping the first when several share a number.
        Map<String, DynamicObject> originBillDynsMapBySourceNumber = originBillDyns.stream().collect(Collectors.toMap(item -> item.getString(metaMap.getTaxsourceNumberKey()), item -> item, (v1, v2) -> v1));

        TaxsourceUpdateEnum taxsourceUpdateEnum = TaxsourceUpdateEnum.valueOfTaxSourceTypeEnum(taxSourceTypeEnum);
        AbstractTaxsourceUpdate taxsourceUpdate = null;
        // Types with no entry in TaxsourceUpdateEnum fall back to DefaultTaxsourceUpdate.
        if (taxsourceUpdateEnum == null) {
            taxsourceUpdate = new DefaultTaxsourceUpdate();
        } else {
            Class<? extends AbstractTaxsourceUpdate> taxsourceUpdateClazz = taxsourceUpdateEnum.getTaxsourceUpdateClass();

            try {
                // Needs an accessible no-argument constructor. Any reflection failure is rethrown
                // as KDBizException carrying only the original message.
                taxsourceUpdate = taxsourceUpdateClazz.newInstance();
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }

        Set<Long> taxsourceIdByNew = new HashSet<>(8); // 新增
        Set<Long> taxsourceIdByUpdate = new HashSet<>(8); // 覆盖

        taxsourceUpdate.setTaxsourceDyns(Arrays.asList(taxsourceDyns));
        taxsourceUpdate.setOriginBillDyns(originBillDyns);
        taxsourceUpdate.setTaxSourceTypeEnum(taxSourceTypeEnum);
        taxsourceUpdate.initBeforeUpdate();

        // 按代征信息更新原始单据
        List<DynamicObject> billDynsAfterUpdate = new ArrayList<>(taxsourceIds.size());
        for (DynamicObject taxsourceDyn : taxsourceDyns) {
            Long taxsourceId = taxsourceDyn.getLong("id");
            String taxsourceNumber = taxsourceDyn.getString("taxsourcenumber");
            // A record whose number has no bill passes null to the updater.
            DynamicObject originTaxsourceBillDyn = originBillDynsMapBySourceNumber.get(taxsourceNumber);
            // The updater must return an object for every record, because its id is read on the
            // next lines.
            DynamicObject billDynAfterUpdate = taxsourceUpdate.updateTaxsourceOriginBill(taxsourceDyn, originTaxsourceBillDyn);
            billDynsAfterUpdate.add(billDynAfterUpdate);
            // A nonzero id means the bill already existed. A missing or zero id means a new bill,
            // which is how the status "1" or "5" is chosen below.
            if (billDynAfterUpdate.get("id") != null && billDynAfterUpdate.getLong("id") != 0L) {
                taxsourceIdByUpdate.add(taxsourceId);
            } else {
                taxsourceIdByNew.add(taxsourceId);
            }
        }

        // Runs after every record has been applied and before any bill is saved.
        taxsourceUpdate.afterUpdate();
        List<DynamicObject> newBillDyns = new ArrayList<>(10);
        List<DynamicObject> existBillDyns = new ArrayList<>(10);
        // The bills are split again by the same id rule, and the two groups are written by
        // different service calls.
        for (DynamicObject dyn : billDynsAfterUpdate) {
            if (dyn.get("id") != null && dyn.getLong("id") != 0L) {
                existBillDyns.add(dyn);
            } else {
                newBillDyns.add(dyn);
            }
        }
        if (existBillDyns.size() > 0) {
            // Bills that already have an id go through update and then save.
            SaveServiceHelper.update(existBillDyns.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(existBillDyns.toArray(new DynamicObject[0]));
        }
        if (newBillDyns.size() > 0) {

            SaveServiceHelper.save(newBillDyns.toArray(new DynamicObject[0]));
        }

        // 删除需删除的子表明细
        Map<IDataEntityType, List<DynamicObject>> needDeleteEntrys = taxsourceUpdate.getDeleteEntrys();
        if (needDeleteEntrys != null && needDeleteEntrys.size() > 0) {
            for (Map.Entry<IDataEntityType, List<DynamicObject>> entry : needDeleteEntrys.entrySet()) {
                List<DynamicObject> entrys = entry.getValue();
                IDataEntityType dataEntityType = entry.getKey();
                // Empty or null lists are skipped, so delete is never called with an empty array.
                if (entrys != null && entrys.size() > 0) {
                    DeleteServiceHelper.delete(dataEntityType, entrys.toArray(new DynamicObject[0]));
                }
            }
        }

        for (DynamicObject taxsourceDyn : taxsourceDyns) {
            String taxsourceNumber = taxsourceDyn.getString("taxsourcenumber");
            Long taxsourceId = taxsourceDyn.getLong("id");
            if (taxsourceIdByUpdate.contains(taxsourceId)) {
                // 更新成功
                taxsourceDyn.set("updatestatus", "1");
                taxsourceDyn.set("updatedate", new Date());
            } else if (taxsourceIdByNew.contains(taxsourceId)) {
                // 创建协同单据
                taxsourceDyn.set("updatestatus", "5");
                taxsourceDyn.set("updatedate", new Date());
                // Only records that led to a new bill get the current user as creator.
                taxsourceDyn.set("creator", RequestContext.get().getUserId());
            }
            // Runs for every record, whether or not its id landed in either set, linking it to its
            // own number.
            taxsourceDyn.set("kdtaxsourcenumber", taxsourceNumber); // 关联原单号
        }
        // Persists the stamped status, date, creator and link fields.
        SaveServiceHelper.update(taxsourceDyns);
    }

    /**
     * 根据源单信息更新原始单据信息
     *
     * @param taxsourceDyn
     * @return
     */
    public static DynamicObject updateWithTaxsourceBill(DynamicObject taxsourceDyn, DynamicObject originBillDyn, List<DynamicObject> needDeleteEntryDyns) {

        // Works on a clone when a bill is given, so the caller's bill object is not changed; the
        // returned object is the one to save.
        DynamicObject originBillDynWithUpdate = originBillDyn;
        if (originBillDyn != null) {
            CloneUtils clone = new CloneUtils(false, false);
            originBillDynWithUpdate = (DynamicObject) clone.clone(originBillDyn);
        }

        // 代征种类
        Long taxsourceTypeId = taxsourceDyn.getLong("taxsourcetype.id");
        // The record's own type picks the bill entity, the number key and the row matcher.
        TaxSourceTypeEnum taxsourceType = TaxSourceTypeEnum.valueOfId(taxsourceTypeId);
        TaxsourceMetaMapInfo metaMapInfo = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxsourceType);

        // With no bill, a new empty object of the mapped entity is created and kdtaxsourcenumber
        // is left as is.
        if (originBillDynWithUpdate == null) {
            // 原始单据不存在，生成新的单据
            originBillDynWithUpdate = BusinessDataServiceHelper.newDynamicObject(metaMapInfo.getMapMeta());
        } else {
            // 原始源单
            String originTaxSourceNumber = originBillDynWithUpdate.getString(metaMapInfo.getTaxsourceNumberKey());
            taxsourceDyn.set("kdtaxsourcenumber", originTaxSourceNumber); // 关联原单号
        }

        // 按元数据报文更新
        String metaXmlDataBw = taxsourceDyn.getString("bw_tag");
        IMetaXmlRowMatcher rowMatcher = TaxsourceRowMatcherEnum.getRowMatcherInstance(taxsourceType);
        // needDeleteEntryDyns is passed to MetaXmlUtil.updateDynWithMetaXml together with the
        // bill. The result is not saved here.
        MetaXmlUtil.updateDynWithMetaXml(originBillDynWithUpdate, metaXmlDataBw, rowMatcher,needDeleteEntryDyns);
        return originBillDynWithUpdate;
    }

    /**
     * 根据代征信息加载原始单据
     *
     * @param taxsourceDyn
     * @return
     */
    private static DynamicObject loadOriginTaxBillData(DynamicObject taxsourceDyn) {
        // The record's type picks the bill entity and its number field.
        Long taxsourceTypeId = taxsourceDyn.getLong("taxsourcetype.id");
        TaxSourceTypeEnum taxsourceType = TaxSourceTypeEnum.valueOfId(taxsourceTypeId);
        TaxsourceMetaMapInfo metaMapInfo = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxsourceType);
        QFilter q = new QFilter(metaMapInfo.getTaxsourceNumberKey(), "=", taxsourceDyn.getString("taxsourcenumber"));
        String metaKey = metaMapInfo.getMapMeta();
        // Queries only ids first, then loads full objects for them.
        DynamicObjectCollection queryPks = QueryServiceHelper.query(metaKey, "id", new QFilter[]{q});
        DynamicObject originTaxBillDyn = null;
        if (queryPks.size() > 0) {
            List<Long> pks = queryPks.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            DynamicObject[] originTaxBillDyns = BusinessDataServiceHelper.load(pks.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(metaKey));
            // When several bills share the number, only the first loaded one is returned; with
            // none, the result is null.
            originTaxBillDyn = originTaxBillDyns[0];
        }
        return originTaxBillDyn;
    }

    /**
     * Loads every bill of one type whose number is in taxsourceNumbers. When a map is given, it is
     * also filled with bill primary key to bill number, which the list comparison inverts to match
     * records.
     */
    public static List<DynamicObject> loadOriginTaxBillData(TaxSourceTypeEnum taxsourceType, List<String> taxsourceNumbers, Map<Long,String> taxbillIdWithTaxsourceNumber) {
        TaxsourceMetaMapInfo metaMapInfo = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxsourceType);
        QFilter q = new QFilter(metaMapInfo.getTaxsourceNumberKey(), "in", taxsourceNumbers);
        String metaKey = metaMapInfo.getMapMeta();
        DynamicObjectCollection queryPks = QueryServiceHelper.query(metaKey, "id", new QFilter[]{q});
        List<DynamicObject> originTaxBillDynList = new ArrayList<>(10);
        if (queryPks.size() > 0) {
            List<Long> pks = queryPks.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            DynamicObject[] originTaxBillDyns = BusinessDataServiceHelper.load(pks.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(metaKey));
            originTaxBillDynList.addAll(Arrays.asList(originTaxBillDyns));
        }
        if(taxbillIdWithTaxsourceNumber != null) {
            for (DynamicObject dyn : originTaxBillDynList) {
                String taxsourceNumberKey = metaMapInfo.getTaxsourceNumberKey();
                // Casts the primary key to Long, so the bill entity's key must be a long id.
                Long pkId = (Long) dyn.getPkValue();
                taxbillIdWithTaxsourceNumber.put(pkId,dyn.getString(taxsourceNumberKey));
            }
        }
        return originTaxBillDynList;
    }

    /**
     * 保存更新记录
     *
     * @param diffDetails
     */
    public static List<DynamicObject> saveTaxsourceDiffRecord(Map<Long, List<DifferDetail>> diffDetails) {
        // One "tsate_taxsource_diff" object is created per map entry. The record id is stored as a
        // string, the detail list as fastjson JSON, and billstatus as "A".
        List<DynamicObject> dyns = new ArrayList<>(10);
        for (Map.Entry<Long, List<DifferDetail>> entry : diffDetails.entrySet()) {
            Long taxsourceId = entry.getKey();
            List<DifferDetail> details = entry.getValue();
            DynamicObject diffRecordDyn = BusinessDataServiceHelper.newDynamicObject("tsate_taxsource_diff");
            diffRecordDyn.set("taxsourceid", taxsourceId + "");
            diffRecordDyn.set("diffcontent_tag", JSON.toJSONString(details));
            diffRecordDyn.set("billstatus", "A");
            dyns.add(diffRecordDyn);
        }

        // All diff records are saved in one call; an empty map saves an empty array.
        SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
        return dyns;
    }

    /**
     * 按 税源编号  保留本次新的去重数据
     *
     * @param taxsourceDyns
     * @return
     */
    public static List<DynamicObject> distinctTaxsourceDynsByXzpc(List<DynamicObject> taxsourceDyns) {
        // Keeps one object per taxsourcenumber, choosing the larger xzpc by string comparison,
        // with null read as "". For example, "202301" against "202302" keeps "202302". On equal
        // values compareTo gives 0, so the later object wins. The result follows HashMap order,
        // not input order.
        return new ArrayList<>(taxsourceDyns.stream()
                .collect(Collectors.toMap(
                                item -> item.getString("taxsourcenumber"),  // 统一单号
                                obj -> obj,                // 保留原对象
                                (existing, replacement) -> {          // 合并策略：选择xzpc更大的对象
                                    String existingPc = existing.getString("xzpc");
                                    if (existingPc == null) {
                                        existingPc = "";
                                    }
                                    String replacementPc = replacement.getString("xzpc");
                                    if (replacementPc == null) {
                                        replacementPc = "";
                                    }
                                    return existingPc.compareTo(replacementPc) > 0 ? existing : replacement;
                                }
                        )).values());
    }


    /**
     * 原始单据源被删除后更新标志
     * @param taxsourceBillIds
     * @param taxsourceTypeEnum
     */
    public static void afterDeleteOriginBillSource(List<Long> taxsourceBillIds, TaxSourceTypeEnum taxsourceTypeEnum) {
        // Returns without work for a null type, no ids, an unmapped type or no matching bills.
        if (taxsourceTypeEnum == null) {
            return;
        }
        if (taxsourceBillIds == null || taxsourceBillIds.size() == 0) {
            return;
        }
        TaxsourceMetaMapInfo metaMapInfo = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxsourceTypeEnum);
        if (metaMapInfo == null) {
            return;
        }
        String billTaxsourceNumberKey = metaMapInfo.getTaxsourceNumberKey();
        String billEntity = metaMapInfo.getMapMeta();
        // The bills are looked up by the deleted ids to get their numbers.
        DynamicObjectCollection billDyns = QueryServiceHelper.query(billEntity, "id," + billTaxsourceNumberKey, new QFilter[]{new QFilter("id", "in", taxsourceBillIds)});
        if (billDyns.size() == 0) {
            return;
        }
        // 差异状态值置为4，修改状态值置为0未修改，清空源单号
        List<String> billTaxsourceNumbers = billDyns.stream().map(dyn -> dyn.getString(billTaxsourceNumberKey)).collect(Collectors.toList());
        QFilter taxsourceQ = new QFilter("taxsourcenumber", "in", billTaxsourceNumbers);
        // Limits the reset to records of the same type, since different types can share a number.
        taxsourceQ.and("taxsourcetype", "=", taxsourceTypeEnum.getId());
        // Loads only the listed fields; the update below writes these back.
        DynamicObject[] taxsourceDyns = BusinessDataServiceHelper.load("tsate_taxsource",
                "id,creator,modifier,auditor,auditdate,modifytime,createtime,org,xzpc,maintaxoffice,taxtype,taxsourcetype,taxsourcenumber,taxsourcename,takedate,enddate,kdtaxsourcenumber,diffstatus,updatestatus,downloaddate,updatedate,bw,originbw", new QFilter[]{taxsourceQ});
        if (taxsourceDyns.length == 0) {
            return;
        }
        for (DynamicObject taxsourceDyn : taxsourceDyns) {
            taxsourceDyn.set("diffstatus", "4");
            taxsourceDyn.set("kdtaxsourcenumber", null);
            taxsourceDyn.set("updatestatus", "0");
        }
        SaveServiceHelper.update(taxsourceDyns);

    }

    /**
     * 按编码和项目名称查询 tpo_hbs_bizdef 分录明细
     * @param parentNumber
     * @param nameList
     * @return
     */
    public static DynamicObjectCollection getHbsEntryLists(List<String> parentNumber,List<String> nameList ){
        // Keeps each name only up to its first ASCII "(" or full-width "（", with ASCII checked
        // first. For example, "增值税(附加)" becomes "增值税"; empty names are skipped.
        List<String> listNames=new ArrayList<>(16);
        for (String str : nameList) {
            if(StringUtil.isEmpty(str)){
                // 跳过空名称
                continue;
            }
            if (str.contains("(")){
                listNames.add(str.substring(0,str.indexOf("(")));
            }else if(str.contains("（")){
                listNames.add(str.substring(0,str.indexOf("（")));
            }else {
                listNames.add(str);
            }
        }
        // Full-text like match of the trimmed names against the entry project name, combined with
        // the parent number filter.
        QFilter nameQFilter = QFilter.ftlikeMultiValue(listNames.toArray(new String[0]),
                new String[]{"entry_detail.projectname"});
        QFilter[] qFilters = {new QFilter("number", "in", parentNumber),nameQFilter};
        // Returns one row per matching entry, with its id, subnumber and project name aliased to
        // id, number and projectname.
        return QueryServiceHelper.query("tpo_hbs_bizdef",
                "entry_detail.id as id,entry_detail.subnumber as number,entry_detail.projectname as projectname",
                qFilters);
    }
}
