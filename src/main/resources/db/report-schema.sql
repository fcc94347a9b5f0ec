-- Tables of the report schema that no entity maps: the usage the partner usage report reads.
CREATE TABLE IF NOT EXISTS usage_portal (
	tenant_id BIGINT,
	project_id BIGINT,
	vm_instance_id VARCHAR(255),
	rpc_id BIGINT,
	additional_rpc_id BIGINT,
	raw_usage DECIMAL(30,10),
	start_date DATETIME,
	end_date DATETIME
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS billing_rate_plan_charge_names (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	rate_plan_charge VARCHAR(255)
) ENGINE=InnoDB;
