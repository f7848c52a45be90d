Rem Stand-in of the database home's script that utltz_upg_apply.sql runs after the upgrade of the
Rem time zone file (a host program that can't run here). The stand-in database needs no step here.
