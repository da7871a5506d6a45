-- Database, user and catalog view of the stand-in for the platform's database (see stubs/mariadb.sh).
CREATE DATABASE IF NOT EXISTS ats;
CREATE USER IF NOT EXISTS 'ats'@'localhost' IDENTIFIED BY 'ats';
CREATE USER IF NOT EXISTS 'ats'@'127.0.0.1' IDENTIFIED BY 'ats';
GRANT ALL PRIVILEGES ON ats.* TO 'ats'@'localhost';
GRANT ALL PRIVILEGES ON ats.* TO 'ats'@'127.0.0.1';
-- The platform's catalog view: the current database's tables, upper-case names, LAST_DDL_TIME = creation time.
CREATE OR REPLACE SQL SECURITY INVOKER VIEW ats.my_tables AS
    SELECT UPPER(table_name) AS table_name, create_time AS last_ddl_time
    FROM information_schema.tables
    WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE';
