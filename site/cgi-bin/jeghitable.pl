#!/usr/bin/perl
# Stand-in for the studio server's high-score save script (CGI): writes the score and name sent into
# the data file at the slot given, moving lower entries down and keeping the table's length. A
# missing .hi table starts from the .def table beside it. The file must lie under ../htdocs/.
use strict;
use warnings;

my %query = map { my ( $k, $v ) = split /=/, $_, 2; ( $k, decode( $v ) ) } split /&/, ( $ENV{QUERY_STRING} || '' );
my ( $file, $slot, $score, $name ) = @query{qw(file slot score name)};
refuse() unless inside( $file ) && defined $slot && $slot =~ /^\d+$/ && defined $score && $score =~ /^\d+$/;
$name = '' unless defined $name;
$name =~ s/[|\r\n]//g;

( my $default = $file ) =~ s/\.hi$/.def/;
my @fields = split /\|/, slurp( -e $file ? $file : $default );
my @entries = map { [ $fields[ 2 * $_ ], $fields[ 2 * $_ + 1 ] ] } 0 .. int( @fields / 2 ) - 1;
my $length = @entries;
refuse() if $slot >= $length;
splice @entries, $slot, 0, [ $score, $name ];
splice @entries, $length;

open my $out, '>', "$file.tmp" or refuse();
print $out join( '|', map { @$_ } @entries );
close $out;
rename "$file.tmp", $file or refuse();
print "Content-type: text/plain\n\nOK\n";

sub decode { my $v = shift; return '' unless defined $v; $v =~ tr/+/ /; $v =~ s/%([0-9A-Fa-f]{2})/chr(hex($1))/ge; return $v; }

sub inside { my $path = shift; return defined $path && $path =~ m{^\.\./htdocs/(.+)$} && $1 !~ m{(^|/)\.\.(/|$)}; }

sub slurp {
   my $path = shift;
   open my $in, '<', $path or refuse();
   local $/;
   my $text = <$in>;
   close $in;
   $text =~ s/\s+$//;
   return $text;
}

sub refuse { print "Status: 400 Bad Request\nContent-type: text/plain\n\nrefused\n"; exit 0; }
