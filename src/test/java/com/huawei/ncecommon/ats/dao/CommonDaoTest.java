/*
 * Exercises a CommonDao subclass for the Item entity against a live database. Before each test,
 * every row found by an id-ordered criteria query is deleted, so each test starts from an empty
 * table. The first test runs one sequence of steps: inserts, updates, named-query reads, paging,
 * equality restrictions, a bulk update and deletes. Each of its assertions depends on the rows
 * left by the steps before it. The second test checks that patterns escaped by procEscChar make
 * LIKE treat %, _ and backslash as plain characters.
 */
package com.huawei.ncecommon.ats.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.enterprise.naas.unified.persistence.utils.DataType;
import com.huawei.ncecommon.exceptionconvert.exception.common.DataAccessException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CommonDao through Hibernate on MariaDB, which stands in for the platform's database.
 */
public class CommonDaoTest {

    private final ItemDao dao = new ItemDao();

    /** The caller's DAO. */
    static class ItemDao extends CommonDao<Item> {
        ItemDao() {
            super("ats-test", DataType.RDBMS);
        }
    }

    private static List<String> ids(List<Item> items) {
        return items.stream().map(Item::getId).collect(Collectors.toList());
    }

    /**
     * A new criteria is built on every call because addOrder and addCriteriaEqRestriction change
     * the object they are given. Ordering by id makes the list assertions deterministic.
     */
    private static DetachedCriteria byId() {
        return DetachedCriteria.forClass(Item.class).addOrder(Order.asc("id"));
    }

    @BeforeEach
    void clear() throws DataAccessException {
        // Deleting what a query finds, rather than assuming an empty table, also clears rows left
        // behind by an earlier failed run. Those rows would otherwise break countAll and the id
        // lists.
        dao.deleteAll(dao.findByCriteria(byId()));
    }

    @Test
    void insertsUpdatesFindsCountsAndDeletes() throws Exception {
        dao.insert(new Item("1", "one", "a", 10));
        dao.insert(List.of(new Item("2", "two", "a", 20), new Item("3", "three", "b", 30)));
        // One single insert plus a batch of two gives 3.
        assertEquals(3, dao.countAll("Item.count"));

        dao.update(new Item("1", "uno", "a", 11));
        // Id 4 was never inserted, yet the category b lookup below expects it, so update is
        // expected to add a missing row as well as change an existing one.
        dao.update(List.of(new Item("3", "tres", "b", 31), new Item("4", "four", "b", 40)));
        // Category a matches ids 1 and 2; the named query orders by id, so findOne is expected to
        // give the first of them, the renamed "uno".
        assertEquals("uno", dao.findOne("Item.byCategory", "a").getName());
        assertNull(dao.findOne("Item.byCategory", "none"));
        // A miss gives null from findOne but an empty list, not null, from find.
        assertTrue(dao.find("Item.byCategory", "none").isEmpty());
        assertEquals(List.of("3", "4"), ids(dao.find("Item.byCategory", "b")));
        // A projection query gives one Object[] per row, with columns in select order: name, then
        // score.
        List<Object[]> rows = dao.findWithCondition("Item.nameAndScore", "b");
        assertArrayEquals(new Object[] {"tres", 31}, rows.get(0));

        assertEquals(List.of("1", "2", "3", "4"), ids(dao.findByCriteria(byId())));
        // The two numbers act as first result and page size: (2, 2) gives ids 3 and 4, and (0, 2)
        // gives ids 1 and 2. A page size of 0 turns paging off altogether, so (2, 0) still returns
        // all 4 rows.
        assertEquals(List.of("3", "4"), ids(dao.findByCriteria(byId(), 2, 2)));
        assertEquals(List.of("1", "2"), ids(dao.findByCriteria(byId(), 0, 2)));
        assertEquals(4, dao.findByCriteria(byId(), 2, 0).size());
        DetachedCriteria inB = byId();
        dao.addCriteriaEqRestriction(inB, "category", "b");
        // The empty-string and null restrictions are expected to be skipped: the count stays 2,
        // although neither row in b has an empty name or a null score.
        dao.addCriteriaEqRestriction(inB, "name", "");
        dao.addCriteriaEqRestriction(inB, "score", null);
        assertEquals(2, dao.countByCriteria(inB));
        assertEquals("3", dao.findOne(inB).getId());

        // Named parameters are bound from the map, which moves ids 3 and 4 from b to c.
        dao.executeByNameQuery("Item.recategorize", Map.of("source", "b", "target", "c"));
        assertEquals(List.of("3", "4"), ids(dao.find("Item.byCategory", "c")));
        dao.delete("Item.byCategory", "c");
        dao.delete(new Item("1", "uno", "a", 11));
        assertEquals(List.of("2"), ids(dao.findByCriteria(byId())));
        // A second insert with an existing key must surface as DataAccessException.
        assertThrows(DataAccessException.class, () -> dao.insert(new Item("2", "again", "a", 0)));
    }

    @Test
    void likeExpressionMatchesWildcardsOnlyAsThemselves() throws Exception {
        // Without escaping, a LIKE that matches anywhere in the name would match rows 1, 2 and 3:
        // % spans "0", "x" or nothing, and _ spans any single character. Only row 1 holds the
        // literal text.
        dao.insert(List.of(new Item("1", "50%_off sale", "a", 0), new Item("2", "500 offers", "a", 0),
            new Item("3", "50x_off", "a", 0), new Item("4", "back\\slash", "a", 0)));
        DetachedCriteria criteria = byId().add(dao.getLikeExpression("name", CommonDao.procEscChar("50%_off")));
        assertEquals(List.of("1"), ids(dao.findByCriteria(criteria)));
        // "k\\s" is the Java text k\s; it matches only "back\slash", which requires the backslash
        // to match itself.
        DetachedCriteria slash = byId().add(dao.getLikeExpression("name", CommonDao.procEscChar("k\\s")));
        assertEquals(List.of("4"), ids(dao.findByCriteria(slash)));
        assertNull(CommonDao.procEscChar(null));
    }
}
