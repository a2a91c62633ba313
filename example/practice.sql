-- A small practice database for the example and the tests (MariaDB, database `test`).
DROP TABLE IF EXISTS procedures, payments, adjustments, ada_codes, providers, payment_types, adjustment_types, transaction_types;

-- Each ADA code also names the QuickBooks income account it posts to: PushQuickBooksAccountList
-- reads the same query as PushADACodeList.
CREATE TABLE ada_codes (
  clinic_ada_code_id INT PRIMARY KEY,
  ada_code VARCHAR(10) NOT NULL,
  description VARCHAR(100) NOT NULL,
  quickbooks_account VARCHAR(50) NOT NULL,
  quickbooks_account_id VARCHAR(10) NOT NULL
);
INSERT INTO ada_codes VALUES
  (1, 'D0120', 'Periodic oral evaluation', 'Diagnostic Income', 'QB-4000'),
  (2, 'D1110', 'Prophylaxis - adult', 'Preventive Income', 'QB-4100'),
  (3, 'D2391', 'Resin composite, one surface', 'Restorative Income', 'QB-4200');

CREATE TABLE providers (
  prov_num VARCHAR(10) PRIMARY KEY,
  first_name VARCHAR(50) NOT NULL,
  last_name VARCHAR(50) NOT NULL,
  middle_initial CHAR(1) NULL,
  suffix VARCHAR(10) NULL
);
INSERT INTO providers VALUES
  ('DOC1', 'Ana', 'Lopez', 'M', 'DDS'),
  ('HYG1', 'Ben', 'O''Neil', NULL, NULL);

CREATE TABLE payment_types (payment_type_id INT PRIMARY KEY, display_name VARCHAR(50) NOT NULL);
INSERT INTO payment_types VALUES (1, 'Cash'), (2, 'Check'), (3, 'Insurance');

CREATE TABLE adjustment_types (adjustment_type_id INT PRIMARY KEY, display_name VARCHAR(50) NOT NULL);
INSERT INTO adjustment_types VALUES (1, 'Courtesy discount'), (2, 'Write-off');

CREATE TABLE transaction_types (transaction_type_id INT PRIMARY KEY, display_name VARCHAR(50) NOT NULL);
INSERT INTO transaction_types VALUES (1, 'Credit'), (2, 'Debit');

CREATE TABLE procedures (
  proc_id INT PRIMARY KEY,
  clinic_id INT NOT NULL,
  clinic_ada_code_id INT NOT NULL,
  prov_num VARCHAR(10) NOT NULL,
  proc_date DATETIME NOT NULL,
  fee DECIMAL(10,2) NOT NULL
);
INSERT INTO procedures VALUES
  (1, 1, 2, 'DOC1', '2025-12-30 10:00:00', 95.00),
  (2, 1, 2, 'DOC1', '2026-01-05 09:00:00', 110.00),
  (3, 1, 3, 'DOC1', '2026-01-12 14:30:00', 180.00),
  (4, 1, 1, 'DOC1', '2026-01-20 11:00:00', 55.00),
  (5, 1, 2, 'HYG1', '2026-01-21 08:15:00', 120.00),
  (6, 2, 2, 'DOC1', '2026-01-22 16:00:00', 99.00),
  (7, 1, 3, 'DOC1', '2026-02-03 13:00:00', 175.00);

CREATE TABLE payments (
  payment_id INT PRIMARY KEY,
  payment_type_id INT NOT NULL,
  pay_date DATETIME NOT NULL,
  amount DECIMAL(10,2) NOT NULL
);
INSERT INTO payments VALUES
  (1, 1, '2025-12-31 17:00:00', 40.00),
  (2, 1, '2026-01-05 09:30:00', 60.00),
  (3, 2, '2026-01-15 12:00:00', 150.00),
  (4, 3, '2026-01-16 12:00:00', 300.00),
  (5, 2, '2026-02-02 10:00:00', 80.00);

CREATE TABLE adjustments (
  adj_id INT PRIMARY KEY,
  adjustment_type_id INT NOT NULL,
  transaction_type_id INT NOT NULL,
  adj_date DATETIME NOT NULL,
  amount DECIMAL(10,2) NOT NULL
);
INSERT INTO adjustments VALUES
  (1, 1, 1, '2026-01-07 10:00:00', -15.00),
  (2, 2, 2, '2026-01-19 10:00:00', -40.00),
  (3, 1, 1, '2026-02-10 10:00:00', -5.00);
