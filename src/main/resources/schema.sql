CREATE TABLE IF NOT EXISTS ferry_task (
    id BIGINT NOT NULL PRIMARY KEY,
    region_code VARCHAR(64),
    start_time DATETIME(3),
    end_time DATETIME(3),
    task_status INT,
    request_id VARCHAR(128),
    package_url VARCHAR(1000),
    pull_result VARCHAR(1000),
    ferry_result VARCHAR(1000),
    create_time DATETIME(3),
    update_time DATETIME(3)
);

CREATE TABLE IF NOT EXISTS ferry_task_file (
    id BIGINT NOT NULL PRIMARY KEY,
    task_id BIGINT,
    file_name VARCHAR(500),
    file_type INT,
    file_url VARCHAR(1000),
    file_status INT,
    file_size DECIMAL(20, 2),
    is_split INT,
    split_file_ids TEXT,
    file_md5 VARCHAR(64),
    boundary_task_id VARCHAR(128),
    ferry_result VARCHAR(1000),
    retry_count INT,
    create_time DATETIME(3),
    update_time DATETIME(3)
);

CREATE TABLE IF NOT EXISTS ferry_receive_task (
    id BIGINT NOT NULL PRIMARY KEY,
    ferry_task_id BIGINT,
    request_id VARCHAR(128),
    is_push_zw INT,
    package_url VARCHAR(1000),
    task_status INT,
    file_total_count INT,
    file_receive_count INT,
    receive_result VARCHAR(1000),
    create_time DATETIME(3),
    update_time DATETIME(3)
);

CREATE TABLE IF NOT EXISTS ferry_receive_task_file (
    id BIGINT NOT NULL PRIMARY KEY,
    task_id BIGINT,
    file_name VARCHAR(500),
    file_type INT,
    file_url VARCHAR(1000),
    file_size DECIMAL(20, 2),
    is_split INT,
    split_file_ids TEXT,
    file_md5 VARCHAR(64),
    file_status INT,
    merge_status INT,
    receive_file_md5 VARCHAR(64),
    receive_result VARCHAR(1000),
    create_time DATETIME(3),
    update_time DATETIME(3)
);

CREATE TABLE IF NOT EXISTS ferry_request_log (
    id BIGINT NOT NULL PRIMARY KEY,
    ferry_task_id BIGINT,
    file_id BIGINT,
    ferry_accept_url VARCHAR(500),
    request_param LONGTEXT,
    request_result TEXT,
    boundary_task_id VARCHAR(128),
    create_time DATETIME(3),
    update_time DATETIME(3)
);
