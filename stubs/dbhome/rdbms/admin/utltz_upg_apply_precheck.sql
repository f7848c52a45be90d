Rem Stand-in of the database home's script that utltz_upg_apply.sql runs first (a host program that
Rem can't run here): it shows the time zone upgrade state, which must be NONE for the upgrade.
select property_value from sys.database_properties where property_name = 'DST_UPGRADE_STATE';
