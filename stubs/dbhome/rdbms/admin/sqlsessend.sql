Rem Stand-in of the database home's script that the home's scripts run last (a host program that
Rem can't run here): it ends what sqlsessstart.sql began.
alter session set "_ORACLE_SCRIPT" = false;
