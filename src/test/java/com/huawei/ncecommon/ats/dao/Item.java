/*
 * Hibernate entity mapped to table ATS_ITEM, carrying the four named queries that the DAO test
 * calls by name. Lombok generates accessors, equals and both constructors; the all-args
 * constructor takes id, name, category, score in field order.
 */
package com.huawei.ncecommon.ats.dao;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A small entity, mapped as a caller would map it.
 */
@Entity
@Table(name = "ATS_ITEM")
@NamedQueries({
    // The ?1 queries order by id, so their first row is predictable; the update query takes
    // :source and :target from a map.
    @NamedQuery(name = "Item.byCategory", query = "from Item where category = ?1 order by id"),
    @NamedQuery(name = "Item.nameAndScore", query = "select name, score from Item where category = ?1 order by id"),
    @NamedQuery(name = "Item.count", query = "select count(*) from Item"),
    @NamedQuery(name = "Item.recategorize", query = "update Item set category = :target where category = :source")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Item {
    @Id
    private String id;

    private String name;

    private String category;

    // A primitive int, so a row always has a score and never a null one.
    private int score;
}
