Rem Stand-in of the database home's script that upgrades the time zone file of the current container
Rem (a host program that can't run here): it moves the container to the latest time zone file of
Rem the running home's release, which the real script does in many steps (restarts, the data's
Rem time stamps), between the scripts it calls.
@@utltz_upg_apply_precheck.sql
@@utltz_upg_apply_off.sql
update sys.props$ set value$ = dbms_dst.get_latest_timezone_version where name = 'DST_PRIMARY_TT_VERSION';
commit;
@@utltz_upg_apply_on.sql
select version from sys.v$timezone_file;
