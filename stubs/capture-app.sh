#!/usr/bin/env bash
# Stand-in for a capture device's application: no device or stream here, each writer appends text lines.
# Started as: bash stubs/capture-app.sh <device> <setting> <mode>
# Reads one command a line on standard input and answers on standard output (see README).
mode=$3 setting=$2
rids=() chans=() files=() on=()   # the writers, one a capture file, in the order they started

drop() # ends writer $1
{
  unset "rids[$1]" "chans[$1]" "files[$1]" "on[$1]"
  rids=("${rids[@]}") chans=("${chans[@]}") files=("${files[@]}") on=("${on[@]}")
}

has() # true when recording $1 has a writer
{
  local r
  for r in "${rids[@]}"; do [ "$r" = "$1" ] && return 0; done
  return 1
}

write_all() # every writer that may write appends a line; one that cannot reports an error and ends
{
  local i
  for ((i = ${#rids[@]} - 1; i >= 0; i--)); do
    [ "${on[i]}" = 0 ] && continue
    if ! { echo "$setting ${chans[i]}" >> "${files[i]}"; } 2>/dev/null; then
      echo "error ${rids[i]}"
      drop "$i"
    fi
  done
}

buf=
while true; do
  if IFS= read -r -t 1 part; then
    line=$buf$part buf=
    read -r cmd rid arg file <<< "$line"
    case $cmd in
      tune) setting=$rid ;;
      record)
        file=${file#\"} file=${file%\"}
        if ! { : >> "$file"; } 2>/dev/null; then
          echo "error $rid"
        else
          has "$rid" || echo "started $rid"
          rids+=("$rid") chans+=("$arg") files+=("$file") on+=(1)
        fi ;;
      channel)
        for i in "${!rids[@]}"; do [ "${rids[i]}" = "$rid" ] && chans[i]=$arg; done
        echo "pids $rid"; echo "started $rid" ;;
      retune) setting=$arg; echo "pids $rid"; echo "started $rid" ;;
      stop)
        for ((i = ${#rids[@]} - 1; i >= 0; i--)); do [ "${rids[i]}" = "$rid" ] && drop "$i"; done
        echo "stopped $rid" ;;
      signal) echo "signal $mode $setting ${#rids[@]}" ;;
      writer_states*)
        states=${cmd#*(} states=${states%)}
        for i in "${!on[@]}"; do on[i]=${states:i:1}; done ;;
      exit) exit 0 ;;
    esac
  elif [ $? -gt 128 ]; then
    buf+=$part   # timed out, keep any part of a line
  else
    exit 0       # end of standard input
  fi
  write_all
done
