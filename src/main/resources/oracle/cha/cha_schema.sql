-- Tables of the CHA repository in the management database.

-- Limits that CHAParameters reads.
CREATE TABLE cha_parameters (name VARCHAR(64) PRIMARY KEY, val INT NOT NULL);
INSERT INTO cha_parameters VALUES ('MIN_USER_RETENTION_HOURS', 72), ('MAX_USER_RETENTION_HOURS', 1440),
  ('MIN_ENTITIES', 2), ('MAX_ENTITIES', 1000);

-- Base models, and the clones that monitoring makes of them (is_clone).
CREATE TABLE cha_model_config_tbl (model_id INT AUTO_INCREMENT PRIMARY KEY, label VARCHAR(128) NOT NULL,
  comp_type VARCHAR(16) NOT NULL, is_clone BOOLEAN DEFAULT FALSE NOT NULL);
CREATE TABLE cha_model_attr (model_id INT NOT NULL, name VARCHAR(64) NOT NULL, val VARCHAR(4000),
  PRIMARY KEY (model_id, name));
-- Per-signal parameters of a model: the mean and the standard deviation of the signal over the
-- number of data points it was calibrated on.
CREATE TABLE cha_model_param (model_id INT NOT NULL, signal_name VARCHAR(64) NOT NULL, mean DOUBLE NOT NULL,
  stddev DOUBLE NOT NULL, num_points INT DEFAULT 0 NOT NULL, PRIMARY KEY (model_id, signal_name));

INSERT INTO cha_model_config_tbl (model_id, label, comp_type) VALUES (1, 'DEFAULT_CLUSTER', 'CLUSTERWARE'),
  (2, 'DEFAULT_DB', 'DATABASE');
ALTER TABLE cha_model_config_tbl ALTER COLUMN model_id RESTART WITH 3;
INSERT INTO cha_model_attr VALUES (1, 'MODEL_VERSION', '1'), (2, 'MODEL_VERSION', '1');
INSERT INTO cha_model_param (model_id, signal_name, mean, stddev) VALUES (1, 'cpuusagepercent', 30, 15), (1, 'asm_db_bytes_read_persec', 50, 20),
  (1, 'asm_db_bytes_write_persec', 30, 15), (1, 'asm_db_throughput', 500, 200),
  (2, 'cpuusagepercent', 20, 10), (2, 'asm_db_bytes_read_persec', 20, 10), (2, 'asm_db_bytes_write_persec', 10, 5),
  (2, 'asm_db_throughput', 200, 100), (2, 'db_time_per_call', 1000, 400);

-- Clusters and databases configured for monitoring; monitor is null until set.
CREATE TABLE cha_global_target (comp_type VARCHAR(16) NOT NULL, containername VARCHAR(128) NOT NULL,
  monitor BOOLEAN, model_name VARCHAR(128), PRIMARY KEY (comp_type, containername));

CREATE TABLE cha_monitor_history (model_id INT NOT NULL, target_type VARCHAR(16) NOT NULL,
  containername VARCHAR(128) NOT NULL, host_name VARCHAR(128) NOT NULL, instance_name VARCHAR(128),
  start_time TIMESTAMP NOT NULL, end_time TIMESTAMP);

-- Samples of the signals: instance_name is null for a host, pdb_name null for an instance total.
CREATE TABLE cha_sample (sample_time TIMESTAMP NOT NULL, containername VARCHAR(128) NOT NULL,
  host_name VARCHAR(128) NOT NULL, instance_name VARCHAR(128), pdb_name VARCHAR(128),
  signal_name VARCHAR(64) NOT NULL, signal_value DOUBLE NOT NULL);
CREATE INDEX cha_sample_time ON cha_sample (sample_time);

CREATE TABLE cha_diagnosis (event_time TIMESTAMP NOT NULL, target_type VARCHAR(16) NOT NULL,
  target_name VARCHAR(128) NOT NULL, host_name VARCHAR(128) NOT NULL, instance_name VARCHAR(128),
  decision_name VARCHAR(64) NOT NULL, state VARCHAR(16) NOT NULL);
