-- Run by the SQL client at the start of every session of the utility (copied into its SQL file
-- directory, which the sessions have on SQLPATH). Plain output: no echo, headings, page breaks
-- or feedback, so the utility reads the rows as the database returns them.
set echo off
set feedback off
set heading off
set pagesize 0
set linesize 12000
set wrap off
set trimout on
set verify off
