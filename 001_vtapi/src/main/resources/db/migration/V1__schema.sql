CREATE SEQUENCE global_seq;

CREATE TABLE api_user (
    id bigserial PRIMARY KEY,
    api_key varchar NOT NULL UNIQUE,
    roles jsonb
);

CREATE TABLE doc_data (
    id bigint PRIMARY KEY,
    user_id bigint,
    name varchar,
    data bytea
);

CREATE TABLE doc_parsed (
    id bigint PRIMARY KEY,
    user_id bigint,
    name varchar,
    parsed varchar,
    created timestamp,
    started timestamp,
    completed timestamp,
    queue_name varchar,
    error_code varchar,
    error_message varchar,
    paragraphs jsonb,
    stats jsonb,
    scan_settings jsonb,
    whitelist_results jsonb,
    language_detected varchar,
    dictionary_results jsonb,
    attempts integer NOT NULL DEFAULT 0
);

CREATE TABLE scan_job (
    id bigint PRIMARY KEY,
    user_id bigint,
    created timestamp,
    started timestamp,
    completed timestamp,
    queue_name varchar,
    json_result jsonb,
    json_request jsonb,
    scan_settings jsonb,
    error_code varchar,
    error_message varchar,
    whitelist_results jsonb,
    attempts integer NOT NULL DEFAULT 0
);

CREATE TABLE page (
    id bigserial PRIMARY KEY,
    scan_job_id bigint,
    web_url_id bigint,
    url varchar,
    title varchar,
    paragraphs jsonb,
    stats jsonb,
    error_code varchar,
    error_message varchar,
    whitelist_results jsonb,
    language_detected varchar
);

CREATE TABLE job_queue (
    itemid bigserial PRIMARY KEY,
    job varchar,
    doc_id bigint UNIQUE,
    queue_name varchar,
    taken timestamp,
    process_id varchar
);

CREATE TABLE process (
    id varchar PRIMARY KEY,
    now timestamp,
    workers integer,
    coordinator boolean
);

-- only one process may be the coordinator
CREATE UNIQUE INDEX process_coordinator ON process (coordinator) WHERE coordinator;

CREATE TABLE request (
    id bigserial PRIMARY KEY,
    request varchar,
    started timestamp,
    completed timestamp,
    user_id bigint
);

CREATE TABLE dict (
    id bigint PRIMARY KEY
);

CREATE TABLE doc_dict (
    doc_id bigint,
    dict_id bigint,
    user_id bigint,
    created timestamp,
    started timestamp,
    completed timestamp,
    result varchar,
    PRIMARY KEY (doc_id, dict_id)
);
