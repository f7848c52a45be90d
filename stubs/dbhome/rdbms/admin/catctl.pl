#!/usr/bin/perl
# Stand-in of the catalog upgrade driver of a database home (a host program that can't run here).
#
# Takes the driver's options: -d the folder of the scripts, -l the folder of the logs, -i the
# identifier of the log names, -c the containers to upgrade, -C the containers to leave out (both
# space- or comma-separated), and the script (catupgrd.sql); other options are taken and ignored.
# Like the real driver it runs the home's SQL client ($ORACLE_HOME/bin/sqlplus, ORACLE_SID) on the
# script in each container, CDB$ROOT first, the PDBs opened in upgrade mode, so the database's state
# (see bin/sqlplus) moves to this home's release; then the home's OPatch/datapatch on the same
# containers. What the client printed goes to <logs>/catupgrd<id>0.log, the state of each container
# to <logs>/upg_summary.log, the progress to standard output, and the parameters of the instance to
# <logs>/during_upgrade_pfile_catctl.ora. At its end the database is shut down, unless CDB$ROOT alone
# was upgraded and its PDBs are still to come, or CDB$ROOT was left out (its upgraded PDBs are then
# closed). An ORA- error ends the run with exit code 1. Before each container it looks for the
# abort file <logs>/catctl_abort_<ORACLE_SID> and stops there when it is present.
use strict;
use warnings;

my %opt = (d => '.', l => '.', i => '', c => '', C => '');
my $script = 'catupgrd.sql';
while (@ARGV) {
    my $arg = shift @ARGV;
    if ($arg =~ /^-([dlicC])$/) { $opt{$1} = shift @ARGV // ''; }
    elsif ($arg =~ /^-[nNEFMTRLSPpu]$/) { shift @ARGV if $arg =~ /^-[nNEpP]$/; }
    elsif ($arg !~ /^-/) { $script = $arg; }
}
my $home = $ENV{ORACLE_HOME} or die "ORACLE_HOME is not set\n";
my $sid = $ENV{ORACLE_SID} // '';
my $sqlplus = "$home/bin/sqlplus";
my $log = "$opt{l}/catupgrd$opt{i}0.log";
my $abort = "$opt{l}/catctl_abort_$sid";

# Runs statements in a new session of the client; returns what it printed.
sub sql {
    my ($con, @stmts) = @_;
    my $in = "set feedback off\n" . ($con ? "alter session set container = \"$con\";\n" : '')
        . join("\n", @stmts) . "\nexit\n";
    my $tmp = "$opt{l}/.catctl_$$.sql";
    open(my $fh, '>', $tmp) or die "$tmp: $!\n";
    print $fh $in;
    close $fh;
    my $out = `"$sqlplus" -s / as sysdba < "$tmp" 2>&1`;
    unlink $tmp;
    return $out;
}

my @names = grep { /\S/ } split /\n/, sql('', 'select name from sys.v$containers order by con_id;');
my $cdb = @names > 1;
my %only = map { uc($_) => 1 } grep { $_ } split /[\s,]+/, $opt{c};
my %skip = map { uc($_) => 1 } grep { $_ } split /[\s,]+/, $opt{C};
my @cons = $cdb ? grep { (!%only || $only{$_}) && !$skip{$_} } @names : ('');

open(my $logfh, '>>', $log) or die "$log: $!\n";
open(my $sum, '>>', "$opt{l}/upg_summary.log") or die "upg_summary.log: $!\n";
my $started = time;
print $logfh "catctl.pl stand-in, database $sid, home $home, started " . localtime() . "\n";
printf "Upgrade of %s: %d container(s), logs in %s\n", $sid, scalar(@cons), $opt{l};
my $failed = 0;
for my $con (@cons) {
    if (-e $abort) {
        print "Abort file $abort found: the upgrade stops\n";
        print $logfh "Abort file $abort found\n";
        $failed = 1;
        last;
    }
    my $name = $con || $sid;
    my $t0 = time;
    print "Upgrading $name\n";
    my $out = '';
    $out .= sql('', "alter pluggable database \"$con\" open upgrade force;") if $con && $con ne $names[0];
    $out .= sql($con, "\@$opt{d}/$script");
    my $version = (grep { /\S/ } split /\n/, sql($con, "select version from sys.registry\$ where cid = 'CATPROC';"))[0] // '';
    print $logfh "==== $name ====\n$out";
    my @errors = grep { /^ORA-\d+/ } split /\n/, $out;
    printf $sum "%s\nComponent                      Current      Full             Elapsed Time\n"
        . "Oracle Server                  %-12s %-16s %02d:%02d:%02d\n\n",
        ($cdb ? "Container: $name" : "Database: $name"), (@errors ? 'INVALID' : 'UPGRADED'), $version,
        (gmtime(time - $t0))[2, 1, 0];
    if (@errors) {
        print "$_\n" for @errors;
        print "Upgrade of $name failed\n";
        $failed = 1;
        last;
    }
    print "$name upgraded to $version\n";
}
if (!$failed && -x "$home/OPatch/datapatch") {
    # the last phase applies the SQL patches of the home
    my $pdbs = $cdb ? ' -pdbs ' . join(',', @cons) : '';
    my $out = `"$home/OPatch/datapatch" -verbose$pdbs 2>&1`;
    print $out;
    print $logfh $out;
    $failed = 1 if $?;
}
unless ($failed) {
    print $logfh sql('', "create pfile='$opt{l}/during_upgrade_pfile_catctl.ora' from memory;");
    # the database is shut down at the end, unless its PDBs are still to be upgraded (CDB$ROOT alone)
    # or CDB$ROOT was left out: then the upgraded PDBs are closed and CDB$ROOT stays up
    if ($cdb && @cons && $cons[0] ne $names[0]) {
        print $logfh sql('', map { "alter pluggable database \"$_\" close immediate;" } @cons);
    } else {
        print $logfh sql('', 'shutdown immediate') unless $cdb && "@cons" eq $names[0];
    }
}
my $secs = time - $started;
printf $sum "Total Upgrade Time:          [0d:%dh:%dm:%ds]\n", int($secs / 3600), int($secs / 60) % 60, $secs % 60;
print $logfh ($failed ? "Upgrade failed" : "Upgrade completed") . " at " . localtime() . "\n";
close $sum;
close $logfh;
exit $failed;
