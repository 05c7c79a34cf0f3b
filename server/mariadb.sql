-- The server's databases and the user that server.txt names (mysql -uroot < server/mariadb.sql).
-- The server start makes the PACS and RIS tables in dicom; the ntdfs driver makes the CRIS tables in cris.
CREATE DATABASE IF NOT EXISTS dicom;
CREATE DATABASE IF NOT EXISTS cris;
CREATE USER IF NOT EXISTS 'dicom'@'localhost' IDENTIFIED BY 'dicom';
CREATE USER IF NOT EXISTS 'dicom'@'127.0.0.1' IDENTIFIED BY 'dicom';
GRANT ALL ON dicom.* TO 'dicom'@'localhost';
GRANT ALL ON dicom.* TO 'dicom'@'127.0.0.1';
GRANT ALL ON cris.* TO 'dicom'@'localhost';
GRANT ALL ON cris.* TO 'dicom'@'127.0.0.1';
