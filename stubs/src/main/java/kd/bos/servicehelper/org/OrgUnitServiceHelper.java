// Stands in for the ERP platform's organisation service: this host has one root organisation, id 1.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    private static final long ROOT_ORG_ID = 1L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
