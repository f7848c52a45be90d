Rem Stand-in of the database home's script that turns a non-CDB plugged into a CDB into a proper
Rem PDB (a host program that can't run here): run in the new PDB open in upgrade mode, it resolves
Rem the PDB's pending "Non-CDB to PDB" plug-in violation, which the real script does in many steps.
update sys.pdb_plug_in_violations set status = 'RESOLVED' where cause = 'Non-CDB to PDB' and name = sys_context('userenv', 'con_name');
commit;
