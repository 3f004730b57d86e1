#!/usr/bin/env perl
# Stand-in for the outside program random_wf_pedigree.pl (not in any registry): writes a random
# Wright-Fisher pedigree in 6-column ped format (fam ind father mother sex affection), family 1.
# Usage: random_wf_pedigree.pl <halfPopSize> <nGenerations> <fractionTypedParents> <seed> <monogamous:true|false> <out.ped>
# Each generation has halfPopSize males (sex 1) and halfPopSize females (sex 2); generation 0 are
# founders, each later child has a random couple of the previous generation as parents (fixed random
# couples when monogamous). Affection is 0. fractionTypedParents is accepted and not used.
use strict;
use warnings;

die "usage: $0 halfPopSize nGenerations fractionTypedParents seed monogamous out.ped\n" unless @ARGV == 6;
my ($half, $nGen, $fracTyped, $seed, $monogamous, $out) = @ARGV;
srand($seed);
open(my $fh, '>', $out) or die "cannot write $out: $!\n";
my $next = 1;
my (@males, @females);
for my $gen (0 .. $nGen - 1) {
  my (@couples, @newMales, @newFemales);
  if ($gen > 0 && $monogamous eq 'true') {
    my @shuffled = @females;
    for (my $i = $#shuffled; $i > 0; $i--) { my $j = int(rand($i + 1)); @shuffled[$i, $j] = @shuffled[$j, $i]; }
    @couples = map { [$males[$_], $shuffled[$_]] } 0 .. $#males;
  }
  for my $k (0 .. 2 * $half - 1) {
    my $sex = $k < $half ? 1 : 2;
    my ($father, $mother) = (0, 0);
    if ($gen > 0) {
      if ($monogamous eq 'true') { ($father, $mother) = @{$couples[int(rand(@couples))]}; }
      else { ($father, $mother) = ($males[int(rand(@males))], $females[int(rand(@females))]); }
    }
    print $fh "1 $next $father $mother $sex 0\n";
    push @{$sex == 1 ? \@newMales : \@newFemales}, $next;
    $next++;
  }
  @males = @newMales;
  @females = @newFemales;
}
close($fh);
print "Wrote ", $next - 1, " individuals in $nGen generations to $out\n";
