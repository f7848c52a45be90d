Rem Stand-in of the catalog upgrade script of a database home (a host program that can't run here):
Rem brings the dictionary of the current container to the release of the running instance, which
Rem the real script does in many steps. It needs the container open in upgrade mode.
update sys.registry$ set version = (select version from sys.v$instance), status = 1;
commit;
