#!/usr/bin/env bash
# Runs the game (scripts/run.sh; under a new Xvfb when DISPLAY is unset), then takes its arguments in order:
#   2s, 0.5s      wait that long
#   KEY           tap an X key: Up Down Left Right, Return (select/fire), F1 / F2 (left / right soft key),
#                 0-9, asterisk, numbersign, BackSpace (clear)
#   +KEY / -KEY   hold / let go of a key
#   FILE.png      screenshot of the whole display;  @FILE.png  only the phone's 240x320 screen
# e.g. scripts/shot.sh 6s /tmp/menu.png Return 2s +Right 1s -Right 5 @/tmp/hit.png
set -euo pipefail
cd "$(dirname "$0")/.."
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=:${XVFB_DISPLAY:-91}
    Xvfb "$DISPLAY" -screen 0 480x720x24 -nolisten tcp >/dev/null 2>&1 &
    pids+=($!)
    sleep 1
fi
mkdir -p target
scripts/run.sh --rms memory >target/game.log 2>&1 &
pids+=($!)
win=$(timeout 300 xdotool search --sync --name '^MicroEmulator$' | head -1)
eval "$(xdotool getwindowgeometry --shell "$win")"   # X, Y of the window; the screen is at +26+72 in it
sleep 1
for a in "$@"; do
    case "$a" in
        *.png) case "$a" in
                   @*) import -window root -crop "240x320+$((X + 26))+$((Y + 72))" +repage "${a#@}";;
                   *) import -window root "$a";;
               esac;;
        +*) xdotool keydown "${a#+}";;
        -*) xdotool keyup "${a#-}";;
        [0-9]*s) sleep "${a%s}";;
        *) xdotool key "$a";;
    esac
done
