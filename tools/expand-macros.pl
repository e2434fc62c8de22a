#!/usr/bin/perl
# Debian's aapt2 predates <macro> resources: puts each macro's value where a file names @macro/NAME,
# then drops the <macro> lines. Arguments: the XML files of one AAR's res/ folder.
use strict;
my %macro;
my %text;
for my $f (@ARGV) {
    open my $in, '<', $f or die "$f: $!";
    local $/;
    $text{$f} = <$in>;
    close $in;
    $macro{$1} = $2 while $text{$f} =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g;
}
for my $f (@ARGV) {
    my $s = $text{$f};
    1 while $s =~ s/\@macro\/([A-Za-z0-9_]+)/$macro{$1}/g;
    $s =~ s/[ \t]*<macro [^\n]*\n//g;
    next if $s eq $text{$f};
    open my $out, '>', $f or die "$f: $!";
    print $out $s;
    close $out;
}
