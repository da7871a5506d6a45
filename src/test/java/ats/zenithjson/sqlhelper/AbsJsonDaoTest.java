package ats.zenithjson.sqlhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.ncecommon.exceptionconvert.exception.common.DataAccessException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.yang.types.rev100924.DateAndTime;

/**
 * The JSON-document DAO on H2, which stands in for the document database.
 */
public class AbsJsonDaoTest {

    private Connection connection;

    private DeviceDao dao;

    /** A nested part of a device. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Inner {
        private String tag;

        private Integer count;
    }

    /** The entity kept as a JSON document. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Device implements JsonEntity {
        private static final long serialVersionUID = 1L;

        @JsonProperty("_id")
        private String id;

        private String name;

        private Integer level;

        private Inner inner;

        private List<Inner> items;

        private Date created;

        @Override
        public String getEntityKey() {
            return id;
        }
    }

    /** A type with a DateAndTime field and a primitive number. */
    static class Stamped {
        DateAndTime at;

        int hits;
    }

    /** The DAO of the DEVICES table. */
    static class DeviceDao extends AbsJsonDao<Device> {
        DeviceDao(Connection connection) {
            super(Device.class, connection);
        }

        @Override
        protected String getTableName() {
            return "DEVICES";
        }
    }

    private static Device device(String id, String name, int level) {
        return new Device(id, name, level, new Inner("t-" + id, level), null, null);
    }

    private static List<String> ids(List<Device> devices) {
        return devices.stream().map(Device::getId).collect(Collectors.toList());
    }

    @BeforeEach
    void setUp() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:jsondao;DB_CLOSE_DELAY=-1");
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE ALIAS IF NOT EXISTS JSON_VALUE FOR \"ats.stubs.H2JsonFunctions.jsonValue\"");
            statement.execute("DROP TABLE IF EXISTS DEVICES");
            statement.execute("CREATE TABLE DEVICES (JSDOC VARCHAR(4000))");
        }
        dao = new DeviceDao(connection);
    }

    @AfterEach
    void tearDown() throws SQLException {
        connection.close();
    }

    @Test
    void insertsFindsCountsUpdatesAndDeletesDocuments() throws Exception {
        dao.insert(device("a", "alpha", 3));
        dao.insert(Arrays.asList(device("b", "beta", 1), null, device("c", "gamma", 10), device("d", "delta", 2)));
        dao.insert((Device) null);

        assertEquals(4, dao.findAll().size());
        assertEquals("gamma", dao.findById("c").getName());
        assertEquals(10, dao.findById("c").getInner().getCount());
        assertNull(dao.findById("zz"));
        assertEquals(List.of("b"), ids(dao.find(dao.getCqlId(), "b")));
        assertEquals(4, dao.count(null));
        assertEquals(1, dao.count("JSON_VALUE(JSDOC,'$.name')=?", "delta"));

        assertEquals(List.of("c", "a", "d", "b"), ids(dao.findAndOrder(null, "-level")));
        assertEquals(List.of("b", "d", "a", "c"), ids(dao.findAndOrder(null, "level,_id")));
        assertEquals(2, dao.findAndPaged(null, 1, 2).size());
        assertEquals(List.of("d", "b"), ids(dao.findAndOrderAndPaged(null, "-level", 2, 5)));

        Device changed = device("a", "alpha2", 4);
        dao.update(changed);
        dao.update(Arrays.asList(device("b", "beta2", 1), null));
        dao.update((List<Device>) null);
        assertEquals("alpha2", dao.findById("a").getName());
        assertEquals("beta2", dao.findById("b").getName());

        dao.delete("JSON_VALUE(JSDOC,'$.name')=?", "gamma");
        dao.deleteById(null);
        dao.deleteByIds(Collections.emptyList());
        assertEquals(3, dao.count(null));
        dao.deleteById("a");
        assertEquals(List.of("b", "d"), ids(dao.findAndOrder(null, "_id")));
        dao.deleteByIds(List.of("b", "x"));
        assertEquals(List.of("d"), ids(dao.findAll()));
        dao.deleteAll();
        assertEquals(0, dao.count(""));
    }

    @Test
    void conditionsOfCqlFactoryFindTheirDocuments() throws Exception {
        dao.insert(List.of(device("a", "Alpha", 1), device("b", "beta", 2), device("c", "alpine", 3),
            device("d", "t-a", 4)));

        CqlFactory common = new CqlFactory();
        common.addCommonCondition("name", "beta");
        common.addCommonCondition("level", 2, Operator.EQ);
        common.addCommonCondition("name", null);
        assertEquals(" (JSON_VALUE(JSDOC,'$.name')=?)  AND  (JSON_VALUE(JSDOC,'$.level')=?)", common.getCql());
        assertEquals(List.of("b"), ids(dao.find(common.getCql(), common.getObjects())));

        CqlFactory regex = new CqlFactory();
        regex.addCommonConditionRegex("name", "^al");
        assertEquals(List.of("a", "c"), ids(dao.findAndOrder(regex.getCql(), "_id", regex.getObjects())));

        CqlFactory orCommon = new CqlFactory();
        orCommon.addMulitiColumnOrConditionCommon(new String[] {"name", "inner.tag"}, "t-a");
        assertEquals(List.of("a", "d"), ids(dao.findAndOrder(orCommon.getCql(), "_id", orCommon.getObjects())));

        CqlFactory orRegex = new CqlFactory();
        orRegex.addMulitiColumnOrConditionRegex(new String[] {"name", "inner.tag"}, "B$");
        assertEquals(List.of("b"), ids(dao.find(orRegex.getCql(), orRegex.getObjects())));

        CqlFactory range = new CqlFactory();
        range.addCommonRangeCondition("_id", new Object[] {"a", "c"});
        range.addCondAndVal("JSON_VALUE(JSDOC,'$.level')=?", 3);
        range.addCondAndVal(null, 1);
        assertEquals(List.of("c"), ids(dao.find(range.getCql(), range.getObjects())));
        assertEquals("", new CqlFactory().getCql());

        String in = JsonSqlConverter.getInCondition("_id", "a", null, "d");
        assertEquals("JSON_VALUE(JSDOC, '$._id') in (?,?)", in);
        assertEquals(List.of("a", "d"), ids(dao.findAndOrder(in, "_id", "a", "d")));
        assertEquals("", JsonSqlConverter.getInCondition("_id"));
    }

    @Test
    void orConditionsSkipNullColumnsWithOneValueForEachKeptColumn() throws Exception {
        dao.insert(List.of(device("a", "blue", 1), device("b", "Black", 2), device("c", "red", 3)));

        CqlFactory orCommon = new CqlFactory();
        orCommon.addMulitiColumnOrConditionCommon(new String[] {null, "name"}, "blue");
        assertEquals(1, orCommon.getObjects().length);
        assertEquals(List.of("a"), ids(dao.find(orCommon.getCql(), orCommon.getObjects())));

        CqlFactory orRegex = new CqlFactory();
        orRegex.addMulitiColumnOrConditionRegex(new String[] {"name", null}, "^BL");
        assertEquals(1, orRegex.getObjects().length);
        assertEquals(List.of("a", "b"), ids(dao.findAndOrder(orRegex.getCql(), "_id", orRegex.getObjects())));
    }

    @Test
    void orderAndPageSqlCastByFieldType() {
        assertEquals(" order by JSON_VALUE(JSDOC, '$.level')::number DESC  ,JSON_VALUE(JSDOC, '$._id') ASC "
            + " ,JSON_VALUE(JSDOC, '$.created')::timestamp ASC ",
            JsonSqlConverter.getOrderSql("-level,_id,+created", Device.class));
        assertEquals(" order by JSON_VALUE(JSDOC, '$.inner.count')::number ASC  ,"
            + "JSON_VALUE(JSDOC, '$.items.count')::number ASC  ,JSON_VALUE(JSDOC, '$.nope') ASC ",
            JsonSqlConverter.getOrderSql("inner.count,items.count,nope", Device.class));
        assertEquals(" order by JSON_VALUE(JSDOC, '$.at')::timestamp ASC ",
            JsonSqlConverter.getOrderSql("at", Stamped.class));
        assertEquals(" order by JSON_VALUE(JSDOC, '$.hits')::number ASC ",
            JsonSqlConverter.getOrderSql("hits", Stamped.class));
        assertEquals(" order by JSON_VALUE(JSDOC, '$.hits.x') ASC ",
            JsonSqlConverter.getOrderSql("hits.x", Stamped.class));
        assertEquals("", JsonSqlConverter.getOrderSql("  ", Device.class));

        assertEquals(" limit 10 offset 20", JsonSqlConverter.getPageSql(new int[] {20, 10}));
        assertEquals(" limit 10000000 offset 0", JsonSqlConverter.getPageSql(new int[] {-1, 0}));
        assertEquals(" limit 10000000 offset 10000000", JsonSqlConverter.getPageSql(new int[] {20000000, 20000000}));
        assertEquals("", JsonSqlConverter.getPageSql(new int[] {1}));
        assertEquals("", JsonSqlConverter.getPageSql(null));
    }

    @Test
    void convertsJsonAndXml(@TempDir Path tmp) throws Exception {
        String json = JsonObjectConverter.object2Json(device("a", "alpha", 1));
        assertTrue(json.contains("\"_id\":\"a\"") && !json.contains("entityKey"), json);
        assertEquals("alpha", JsonObjectConverter.json2Object("{\"_id\":\"a\",\"name\":\"alpha\",\"extra\":1}",
            Device.class).getName());
        assertNull(JsonObjectConverter.json2Object("{broken", Device.class));
        assertThrows(JsonProcessingException.class, () -> JsonObjectConverter.json2ObjectSafe("{broken", Device.class));
        assertEquals("a", JsonObjectConverter.json2ObjectSafe(json, Device.class).getId());

        Path xml = Files.write(tmp.resolve("inner.xml"),
            "<Inner><tag>x</tag><count>5</count></Inner>".getBytes(StandardCharsets.UTF_8));
        assertEquals(new Inner("x", 5), JsonObjectConverter.xml2ObjectSafe(xml.toFile(), Inner.class));
    }

    @Test
    void sqlErrorsBecomeDataAccessExceptions() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE DEVICES");
        }
        DataAccessException broken = assertThrows(DataAccessException.class, () -> dao.findAll());
        assertTrue(broken.getCause() instanceof SQLException);
        assertThrows(DataAccessException.class, () -> dao.insert(device("a", "alpha", 1)));
        assertThrows(DataAccessException.class, () -> dao.deleteAll());
    }
}
