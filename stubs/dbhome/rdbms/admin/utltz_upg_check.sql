Rem Stand-in of the database home's script that checks the time zone file of the current container
Rem before its upgrade (a host program that can't run here): it shows the version in use.
select version from sys.v$timezone_file;
