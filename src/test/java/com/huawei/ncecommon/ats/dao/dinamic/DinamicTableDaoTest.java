/*
 * Tests a DinamicTableDao subclass that names its tables with the ATS_DEV_ prefix. The first test
 * generates a name, creates the table twice, inserts device ids and reads them back. It then
 * checks the catalogue queried through my_tables and the list of outdated tables, and finally
 * drops the table. The second test checks how DinamicDaoUtil clamps page size and index, looks up
 * enum constants, and builds DDL for a table name.
 */
package com.huawei.ncecommon.ats.dao.dinamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.enterprise.naas.unified.persistence.utils.DataType;
import com.huawei.ncecommon.ats.util.time.DateTimeUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Per-run device tables on MariaDB, which stands in for the platform's database.
 */
public class DinamicTableDaoTest {

    private static final String PREFIX = "ATS_DEV_";

    private final DeviceTableDao dao = new DeviceTableDao();

    /** The caller's DAO. */
    static class DeviceTableDao extends DinamicTableDao {
        DeviceTableDao() {
            super("ats-test", DataType.RDBMS);
        }

        @Override
        protected String getTableNamePrefix() {
            // generateTableName prepends this prefix, and the LIKE filter in the first test relies
            // on it.
            return PREFIX;
        }
    }

    /**
     * queryData takes the SQL and the column names to read, and returns one map per row keyed by
     * those names.
     */
    private List<String> devices(String table) throws Exception {
        List<Map<String, String>> rows = dao.queryData("select device_id from " + table + " order by device_id",
            List.of("device_id"));
        return rows.stream().map(row -> row.get("device_id")).collect(Collectors.toList());
    }

    @Test
    void createsFillsListsAndDropsDeviceTables() throws Exception {
        String table = dao.generateTableName();
        // The generated name is the prefix followed by 32 lowercase hexadecimal characters.
        assertTrue(table.matches(PREFIX + "[0-9a-f]{32}"), table);
        dao.createTable(table);
        // Creating an existing table again must not fail; the DDL checked at the end of this file
        // uses "if not exists".
        dao.createTable(table);

        // dev-2 is stored once, and neither the empty list nor the empty table name adds rows or
        // throws, so dev-3 never appears.
        dao.insertList(table, List.of("dev-2", "dev-1", "dev-2"));
        dao.insertList(table, Collections.emptyList());
        dao.insertList("", List.of("dev-3"));
        assertEquals(List.of("dev-1", "dev-2"), devices(table));
        // The catalogue keeps names in upper case. Extra arguments after the column list are bound
        // to the ? placeholders.
        assertEquals(List.of(table.toUpperCase()), dao.queryData("select table_name from my_tables where table_name = ?",
            DinamicDaoUtil.COLUMN_TABLE_NAME, table.toUpperCase()).stream().map(row -> row.get("table_name"))
            .collect(Collectors.toList()));
        // A table created moments ago is not reported as out of date.
        assertFalse(dao.getTableNamesOutOfData().contains(table.toUpperCase()));
        // The cutoff is set one minute in the future so that the new table's LAST_DDL_TIME falls
        // before it. The cutoff is formatted with DateTimeUtil's database format.
        assertTrue(dao.queryData("select table_name from my_tables where table_name like ? and LAST_DDL_TIME < ?",
            DinamicDaoUtil.COLUMN_TABLE_NAME, PREFIX + "%", DateTimeUtil.getDBNormalFormat(new Date(
                System.currentTimeMillis() + 60000))).stream().anyMatch(row -> table.equalsIgnoreCase(row.get("table_name"))));

        dao.removeTables(Collections.emptyList());
        // An empty list is a no-op; the lower-case name still drops the table, whose catalogue
        // entry is upper case.
        dao.removeTables(List.of(table));
        assertTrue(dao.queryData("select table_name from my_tables where table_name = ?",
            DinamicDaoUtil.COLUMN_TABLE_NAME, table.toUpperCase()).isEmpty());
    }

    /** Kinds to look up. */
    enum Kind { ROUTER, SWITCH }

    @Test
    void pagesAndEnumsAreBounded() {
        // Worked values: -1 falls back to 20, 500 is capped at 100, 0 stays 0 and 30 is kept. A
        // page index of 0 becomes 1, and 4 stays 4.
        assertEquals(20, DinamicDaoUtil.getPageSize(-1));
        assertEquals(100, DinamicDaoUtil.getPageSize(500));
        assertEquals(0, DinamicDaoUtil.getPageSize(0));
        assertEquals(30, DinamicDaoUtil.getPageSize(30));
        assertEquals(1, DinamicDaoUtil.getPageIndex(0));
        assertEquals(4, DinamicDaoUtil.getPageIndex(4));
        // "switch" finds SWITCH regardless of case; an unknown name or a null array gives null.
        assertEquals(Kind.SWITCH, DinamicDaoUtil.getEnum("switch", Kind.values()));
        assertNull(DinamicDaoUtil.getEnum("hub", Kind.values()));
        assertNull(DinamicDaoUtil.getEnum("router", null));
        assertTrue(DinamicDaoUtil.getStaticSqlByTableName("T1").contains("CREATE TABLE if not exists T1 "));
    }
}
