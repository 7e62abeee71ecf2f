-- The example's two tenant databases: lx_example (default) and lx_example_firm2 (firmId firm2)
CREATE DATABASE IF NOT EXISTS lx_example;
CREATE TABLE IF NOT EXISTS lx_example.item (id INT PRIMARY KEY, name VARCHAR(50));
REPLACE INTO lx_example.item VALUES (1, 'apple'), (2, 'cherry'), (3, 'banana');
CREATE DATABASE IF NOT EXISTS lx_example_firm2;
CREATE TABLE IF NOT EXISTS lx_example_firm2.item (id INT PRIMARY KEY, name VARCHAR(50));
REPLACE INTO lx_example_firm2.item VALUES (1, 'firm2 pear');
