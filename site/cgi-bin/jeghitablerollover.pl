#!/usr/bin/perl
# Stand-in for the studio server's high-score rollover script (CGI): when the rollover file is missing
# or older than the hours given, copies the default table over the data file and records the time in
# the rollover file. Every file must lie under ../htdocs/.
use strict;
use warnings;

my %query = map { my ( $k, $v ) = split /=/, $_, 2; ( $k, decode( $v ) ) } split /&/, ( $ENV{QUERY_STRING} || '' );
my ( $rollover, $hours, $file, $default ) = @query{qw(rollover hours file default)};
refuse() unless inside( $rollover ) && inside( $file ) && inside( $default ) && defined $hours && $hours =~ /^\d+$/;

my $rolled = 0;
if( !-e $rollover || time - ( stat $rollover )[9] > $hours * 3600 ) {
   open my $in, '<', $default or refuse();
   local $/;
   my $table = <$in>;
   close $in;
   write_file( $file, $table );
   write_file( $rollover, time . "\n" );
   $rolled = 1;
}
print "Content-type: text/plain\n\n" . ( $rolled ? "ROLLED" : "KEPT" ) . "\n";

sub decode { my $v = shift; return '' unless defined $v; $v =~ tr/+/ /; $v =~ s/%([0-9A-Fa-f]{2})/chr(hex($1))/ge; return $v; }

sub inside { my $path = shift; return defined $path && $path =~ m{^\.\./htdocs/(.+)$} && $1 !~ m{(^|/)\.\.(/|$)}; }

sub write_file {
   my ( $path, $text ) = @_;
   open my $out, '>', "$path.tmp" or refuse();
   print $out $text;
   close $out;
   rename "$path.tmp", $path or refuse();
}

sub refuse { print "Status: 400 Bad Request\nContent-type: text/plain\n\nrefused\n"; exit 0; }
