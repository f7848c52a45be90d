# Stand-in of the Perl module of the catalog upgrade driver (a host program that can't run here):
# the one routine the upgrade utility's summary script calls.
package catctl;
use strict;
use warnings;
use Exporter 'import';
our @EXPORT_OK = qw(catctlInsertSummaryRpt);

# Adds the grand total of the upgrade to the summary report (and to the driver's log):
# (driver log, report, separator line, 1 for a CDB, label of the totals, seconds, grand total label)
sub catctlInsertSummaryRpt {
    my ($log, $report, $line, $cdb, $label, $secs, $grand) = @_;
    my $total = sprintf "%s%dd:%dh:%dm:%ds]", $grand, int($secs / 86400), int($secs / 3600) % 24,
        int($secs / 60) % 60, $secs % 60;
    for my $file ($report, $log) {
        open(my $fh, '>>', $file) or next;
        print $fh "$line\n$total\n$line\n";
        close $fh;
    }
    print "$total\n";
    return 0;
}
1;
