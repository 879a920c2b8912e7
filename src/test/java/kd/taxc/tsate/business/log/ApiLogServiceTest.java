/*
 * Writes API call logs with ApiLogService and reads them back by log type and business id, either
 * directly or through the declaration record they belong to. queryOneLogBySbbid must pick, among
 * tsate_declare_record rows of one declaration and execute type, the newest one that is not still
 * at status 1. It returns that record's log, or null when no record matches.
 */
package kd.taxc.tsate.business.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

class ApiLogServiceTest extends StoreTestBase {

    /**
     * Saves a ZLSB record for sbbid 55 with the given status. Its create time is set ageMs
     * milliseconds back, so each test decides which record is newest.
     */
    private static long record(String status, long ageMs) {
        return save("tsate_declare_record", "sbbid", "55", "executetype", "ZLSB", "executestatus", status,
                "createtime", new Date(System.currentTimeMillis() - ageMs)).getLong("id");
    }

    // B5
    @Test
    void writesAndReadsCallLogs() {
        // The last argument, 900, is the business id under which the log is looked up again.
        ApiLog log = ApiLogService.genLog(LogCfgEnum.SingaporeSubmit, "submit", "http://127.0.0.1/api", "{\"a\":1}", "{\"ok\":true}", 900L);
        ApiLogService.writeLog(log);
        ApiLog read = ApiLogService.queryOneLog(LogCfgEnum.SingaporeSubmit, 900L);
        // opname comes from the LogCfgEnum constant, not from the call's arguments.
        assertEquals("singapore submit", read.getOpname());
        assertEquals("submit", read.getOpdesc());
        assertEquals("http://127.0.0.1/api", read.getUrl());
        assertEquals("{\"a\":1}", read.getReq());
        assertEquals("{\"ok\":true}", read.getRep());
        // Another log type with the same id finds nothing, yet an object with a null id comes back
        // instead of null.
        assertNull(ApiLogService.queryOneLog(LogCfgEnum.DECLARECONFIG_SYNC_FPY, 900L).getId());
    }

    @Test
    void readsTheLogOfTheNewestFinishedRecord() {
        long older = record("3", 7200_000L);
        // Records are 2 h old with status 3, 1 h old with status 2, and new with status 1. The
        // newest is skipped for its status 1, so the 1 h record's log is expected.
        long newest = record("2", 3600_000L);
        long running = record("1", 0L);
        for (long id : new long[]{older, newest, running}) {
            ApiLogService.writeLog(ApiLogService.genLog(LogCfgEnum.SingaporeSubmit, "of " + id, "u", "q", "p", id));
        }
        assertEquals("of " + newest, ApiLogService.queryOneLogBySbbid(LogCfgEnum.SingaporeSubmit, ExecuteTypeEnums.ZLSB, 55L).getOpdesc());
        // No record has type ZLJK, so this lookup gives null, unlike queryOneLog above.
        assertNull(ApiLogService.queryOneLogBySbbid(LogCfgEnum.SingaporeSubmit, ExecuteTypeEnums.ZLJK, 55L));
    }
}
