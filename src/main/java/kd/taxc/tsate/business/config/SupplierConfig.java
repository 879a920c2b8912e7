/*
 * Maps tax offices to declaration channels using enabled declare-channel records, which are loaded
 * once per instance into a map keyed by tax office ID plus declare type ID. Each public method
 * first calls initChannelInfos. It then resolves the office through the ITaxofficeConfig passed to
 * the constructor and looks up the result. All four lookups use the topmost ancestor office, so a
 * channel row set only on a child office is never matched.
 */
package kd.taxc.tsate.business.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

public class SupplierConfig implements ISupplierConfig {

    ITaxofficeConfig taxofficeCfg;

    /**
     * Once true, channel records are not read again, so changes made to them later are not seen by
     * this instance.
     */
    private boolean channelInfoInit = false;

    /**
     * When two channel records cover the same office and declare type pair, the record processed
     * last wins.
     */
    Map<Unicode, SupplierEnum> supplierInfos = new HashMap<>(8);

    public SupplierConfig(ITaxofficeConfig taxofficeCfg) {
        this.taxofficeCfg = taxofficeCfg;
    }

    @Override
    public SupplierEnum getSupplierByTaxOffice(Long taxofficeId, DeclareTypeEnum declareType) {
        this.initChannelInfos();
        // A child office is first reduced to its top ancestor, so passing a child or its ancestor
        // gives the same channel.
        Long topTaxOfficeId = this.taxofficeCfg.getTopTaxofficeId(taxofficeId);
        Unicode code = new Unicode(topTaxOfficeId, declareType.getId());
        return supplierInfos.get(code);
    }


    @Override
    public SupplierEnum getSupplier(Long orgId, Long taxsystemId, DeclareTypeEnum declareType) {
        this.initChannelInfos();
        Map<Long, Map<Long, Long>> orgTopOfficeId = this.taxofficeCfg.getTopTaxofficeIdWithTaxsystemId(Collections.singletonList(orgId));
        Map<Long, Long> taxsystemOffice = orgTopOfficeId.get(orgId);
        // An org with no resolved tax office has no entry at all in the nested map, and an org
        // without this taxation system has no inner key; both cases return null instead of
        // failing.
        if (taxsystemOffice == null ) {
            return null;
        }
        if (!taxsystemOffice.containsKey(taxsystemId)) {
            return null;
        }
        Unicode code = new Unicode(orgTopOfficeId.get(orgId).get(taxsystemId), declareType.getId());
        return supplierInfos.get(code);
    }

    @Override
    public Set<SupplierEnum> getAllSupplier(Long orgId, Long taxsystemId) {
        this.initChannelInfos();
        Set<SupplierEnum> sets = new HashSet<>(8);
        Map<Long, Map<Long, Long>> orgTopTaxofficeId = this.taxofficeCfg.getTopTaxofficeIdWithTaxsystemId(Collections.singletonList(orgId));
        // Every channel key is scanned and its supplier is kept when its office equals the org's
        // top office for this system, whatever the declare type. If the org has no offices or
        // lacks this system, the set comes back empty.
        for (Map.Entry<Unicode, SupplierEnum> item : supplierInfos.entrySet()) {
            Unicode unicode = item.getKey();
            SupplierEnum supplier = item.getValue();
            if (orgTopTaxofficeId.get(orgId) == null) {
                continue;
            }
            if (unicode.getTaxofficeId().equals(orgTopTaxofficeId.get(orgId).get(taxsystemId))) {
                sets.add(supplier);
            }
        }
        return sets;
    }

    @Override
    public boolean checkSupplierExist(Long orgId, Long taxsystemId, SupplierEnum supplier, TemplateEnum declareType) {
        this.initChannelInfos();
        // Collects each office where this supplier is configured for the template's declare type,
        // then checks whether the org's top office is among them. Example: keys (100,"A")→X,
        // (200,"A")→X and (100,"B")→Y, with supplier X and type "A", give [100, 200]; an org whose
        // top office is 200 returns true.
        List<Long> taxofficeList = new ArrayList<>();
        for (Map.Entry<Unicode, SupplierEnum> item : supplierInfos.entrySet()) {
            Unicode unicode = item.getKey();
            String declareTypeId = unicode.getDeclareTypeId();
            SupplierEnum supplierEnum = item.getValue();
            // A null template skips every entry, so the method then always returns false.
            if (declareTypeId == null || declareType == null) {
                continue;
            }
            // The template side is matched through getDeclareType(), not the DeclareTypeEnum ID
            // used by the other lookups.
            if (supplierEnum == supplier && declareTypeId.equals(declareType.getDeclareType())) {
                taxofficeList.add(unicode.getTaxofficeId());
            }
        }

        Map<Long, Map<Long, Long>> officeMap = this.taxofficeCfg.getTopTaxofficeIdWithTaxsystemId(Collections.singletonList(orgId));
        Map<Long, Long> officeInfo = officeMap.get(orgId);
        if (officeInfo != null) {
            Long officeId = officeInfo.get(taxsystemId);
            if (officeId != null && taxofficeList.contains(officeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads enabled channel records and expands each one into one key per office and declare type.
     * Example: a record with offices {1, 2} and types {"a", "b"} yields four keys, all mapped to
     * that record's channel.
     */
    private void initChannelInfos() {
        if (this.channelInfoInit) {
            return;
        }
        QFilter q = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> declareChannels = BusinessDataServiceHelper.loadFromCache("tsate_declare_channel", MetadataUtil.getAllFieldString("tsate_declare_channel"), new QFilter[]{q});

        for (DynamicObject dyn : declareChannels.values()) {
            String channelCode = dyn.getString("declarechannel.number");
            DynamicObjectCollection taxOfficeDyns = dyn.getDynamicObjectCollection("taxorgancopy");
            DynamicObjectCollection declareTypesDyns = dyn.getDynamicObjectCollection("taxtypecopy");
            for (DynamicObject taxoffice : taxOfficeDyns) {
                Long taxofficeId = taxoffice.getLong("fbasedataid.id");
                for (DynamicObject declareType : declareTypesDyns) {
                    String declareTypeId = declareType.getString("fbasedataid.id");
                    Unicode code = new Unicode(taxofficeId, declareTypeId);
                    supplierInfos.put(code, SupplierEnum.valueOfCode(channelCode));
                }
            }
        }
        // The flag is set only after the whole loop, so if loading throws, the next call loads
        // again and overwrites any keys already put.
        this.channelInfoInit = true;
    }

    /**
     * Composite map key whose equals and hashCode use both fields; changing a field through a
     * setter after the key is in supplierInfos would make that entry unreachable.
     */
    static class Unicode {
        private Long taxofficeId;

        private String declareTypeId;

        Unicode(Long taxofficeId, String declareTypeId) {
            this.taxofficeId = taxofficeId;
            this.declareTypeId = declareTypeId;
        }

        public Long getTaxofficeId() {
            return taxofficeId;
        }

        public void setTaxofficeId(Long taxofficeId) {
            this.taxofficeId = taxofficeId;
        }

        public String getDeclareTypeId() {
            return declareTypeId;
        }

        public void setDeclareTypeId(String declareTypeId) {
            this.declareTypeId = declareTypeId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Unicode unicode = (Unicode) o;
            return Objects.equals(taxofficeId, unicode.taxofficeId) && Objects.equals(declareTypeId, unicode.declareTypeId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(taxofficeId, declareTypeId);
        }
    }
}
