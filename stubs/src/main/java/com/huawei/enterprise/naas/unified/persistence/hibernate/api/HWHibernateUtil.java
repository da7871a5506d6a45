/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.hibernate.api;

import com.huawei.enterprise.naas.unified.persistence.api.datasource.DataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * Builds Hibernate templates over hibernate.cfg.xml on the classpath and a data source's connection settings.
 */
public final class HWHibernateUtil {

    private static final Map<String, SessionFactory> FACTORIES = new ConcurrentHashMap<>();

    private HWHibernateUtil() {
    }

    /**
     * A template over the data source; one session factory is kept per JDBC URL and user.
     *
     * @param dataSource the data source
     * @return the template
     */
    public static HWHibernateTemplate buildHWHibernateTemplate(DataSource dataSource) {
        SessionFactory factory = FACTORIES.computeIfAbsent(dataSource.getUrl() + '|' + dataSource.getUser(),
            key -> new Configuration().configure()
                .setProperty(AvailableSettings.URL, dataSource.getUrl())
                .setProperty(AvailableSettings.USER, dataSource.getUser())
                .setProperty(AvailableSettings.PASS, dataSource.getPassword())
                .buildSessionFactory());
        return new HWHibernateTemplate(factory);
    }
}
