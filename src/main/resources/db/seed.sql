-- Minimal data to start the program and log in (operator admin, PIN 1).
SET NAMES utf8mb4;

INSERT INTO GeneralOption (Owner, Name, OptData) VALUES
  (NULL, 'VersionDB', '61'),
  (NULL, 'Running', '2'),
  (NULL, 'WebService', '1'),
  (NULL, 'ServerIP', '127.0.0.1'),
  (NULL, 'WebServicePort', '8090'),
  (NULL, 'WebServiceSSL', '0'),
  (NULL, 'AutoDST', '1'),
  (NULL, 'W_AdminWebAccess', '1'),
  (NULL, 'W_MinKpCodeLen', '0'),
  (NULL, 'W_MaxUsersPerPage', '20');
-- Web service password 'dbw6000ws', TEA-encrypted as Server6000 decrypts it
INSERT INTO GeneralOption (Owner, Name, OptData) VALUES
  (NULL, 'DinsidePwd', 'E591D3EB353A78176D068248CA30BB1D'),
  (NULL, 'WebServiceName', 'WSAdmin'),
  (NULL, 'WebServicePwd', 'E591D3EB353A78176D068248CA30BB1D');

INSERT INTO TimeZones (Name, EntityID, TZ, Pos) VALUES ('24/24', NULL, 0xFFFFFFFFFFFFFFFFFFFFFFFF, 255);
SET @tz = LAST_INSERT_ID();
INSERT INTO Weeks (Name, EntityID, MondayTZNb, TuesdayTZNb, WednesdayTZNb, ThursdayTZNb, FridayTZNb,
  SaterdayTZNb, SundayTZNb, HolidayTZNb, Pos) VALUES ('24/24', NULL, @tz, @tz, @tz, @tz, @tz, @tz, @tz, @tz, 255);
INSERT INTO Calendars (EntityID, Pos, Name) VALUES (NULL, 0, 'System');

INSERT INTO Users (UserNb, Name)
  WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 100) SELECT i, NULL FROM n;
UPDATE Users SET Name = 'Admin', ValidAlways = 1 WHERE UserNb = 1;

INSERT INTO Operators (UserNb, OperLogin, OperPassword, Rights, Name, OperLng, AutoLogoffTime, DefUserValidity, DinsideRight)
  VALUES (1, 'admin', NULL, -1, 'Admin', 0, 15, 0, 1);
