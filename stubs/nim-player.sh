#!/bin/sh
# Stand-in player program for the Nim library: reads the heap, one line at a time, and answers
# how many stones to take (1 to 3), leaving a multiple of 4 when it can.
while read -r heap; do
  n=$((heap % 4))
  [ "$n" -eq 0 ] && n=1
  echo "$n"
done
