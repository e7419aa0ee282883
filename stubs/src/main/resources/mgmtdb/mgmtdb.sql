-- The MGMTDB stand-in's own state and procedures, created beside the CHA schema.
CREATE TABLE mgmtdb_state (name VARCHAR(64) PRIMARY KEY, val BIGINT NOT NULL);
INSERT INTO mgmtdb_state VALUES ('TABLESPACE_SIZE', 2147483648), ('MODEL_TABLESPACE_SIZE', 1073741824),
  ('DISKGROUP_FREE', 10737418240), ('BYTES_PER_TARGET_HOUR', 262144), ('TARGET_RETENTION', 72);
CREATE TABLE mgmtdb_lock (name VARCHAR(128) PRIMARY KEY, session_id INT NOT NULL);

CREATE SCHEMA cha_lcmgmt;
CREATE SCHEMA cha_resize;
CREATE SCHEMA cha_util;
CREATE SCHEMA pcmradmin;
CREATE ALIAS cha_lcmgmt.get_retention_info FOR "mgmtdb.Procedures.getRetentionInfo";
CREATE ALIAS cha_lcmgmt.set_target_retention FOR "mgmtdb.Procedures.setTargetRetention";
CREATE ALIAS cha_lcmgmt.get_tablespace_freespace FOR "mgmtdb.Procedures.getTablespaceFreespace";
CREATE ALIAS cha_lcmgmt.cleanup_cha_data FOR "mgmtdb.Procedures.cleanupChaData";
CREATE ALIAS cha_resize.do_resize FOR "mgmtdb.Procedures.doResize";
CREATE ALIAS pcmradmin.global_lock FOR "mgmtdb.Procedures.globalLock";
CREATE ALIAS cha_util.get_diagnosis FOR "mgmtdb.Procedures.getDiagnosis";
