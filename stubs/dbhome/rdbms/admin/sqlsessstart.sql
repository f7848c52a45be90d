Rem Stand-in of the database home's script that the home's scripts run first (a host program that
Rem can't run here): it marks the session as one that runs the maker's scripts.
alter session set "_ORACLE_SCRIPT" = true;
