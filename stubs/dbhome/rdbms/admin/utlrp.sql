Rem Stand-in for the database home's script that recompiles the invalid objects (the real one
Rem can't be had here). It holds one call; the database description answers it like any statement.
execute utl_recomp.recomp_parallel;
