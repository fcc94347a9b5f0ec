-- Run after the schema update. The business transactions keep the object they change in one column,
-- discriminator_id: a tenant for some kinds, a subscription for others. The mapping gives that column a
-- foreign key to each table, which would refuse every row, so both keys are dropped.
ALTER TABLE business_transactions DROP FOREIGN KEY IF EXISTS FK25B9CB74377CB00B,
	DROP FOREIGN KEY IF EXISTS FK25B9CB749D4A7B98;
