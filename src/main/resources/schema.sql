CREATE TABLE mig_pdp_extract (
    seq INT,
    locale VARCHAR(20),
    page VARCHAR(255),
    comp VARCHAR(255),
    comp_order INT,
    repli_order INT,
    attr VARCHAR(255),
    type VARCHAR(50),
    val TEXT
);

CREATE TABLE mig_component_mapping (
    as_is_comp VARCHAR(255),
    as_is_attr VARCHAR(255),
    to_be_comp VARCHAR(255),
    to_be_attr VARCHAR(255)
);

CREATE TABLE mig_sku_mapping (
    model_id VARCHAR(50),
    original_model_id VARCHAR(50),
    sku VARCHAR(100)
);

CREATE TABLE mig_adobe_mapping (
    as_is_comp VARCHAR(255),
    as_is_attr VARCHAR(255),
    `key` VARCHAR(255),
    val TEXT
);

CREATE TABLE MIG_PDP_MAPPING (
    ext_no INT PRIMARY KEY,
    locale VARCHAR(20),
    page VARCHAR(255),
    as_is_page VARCHAR(255),
    as_is_comp VARCHAR(255),
    to_be_comp VARCHAR(255),
    comp_order INT,
    repli_order INT,
    as_is_attr VARCHAR(255),
    to_be_attr VARCHAR(255),
    val TEXT,
    type VARCHAR(10)
);
