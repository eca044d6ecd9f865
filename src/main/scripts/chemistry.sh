#!/bin/sh
# Starts the formatter. A -Xmx argument goes to the JVM (512 MB by default), the installation
# folder is the folder of this script unless CHEMISTRY_INSTALL_DIR is set, and every other argument
# goes to the program.
dir=$(cd "$(dirname "$0")" && pwd)
xmx=-Xmx512m
for arg do
  shift
  case $arg in
    -Xmx*) xmx=$arg ;;
    *) set -- "$@" "$arg" ;;
  esac
done
CHEMISTRY_INSTALL_DIR=${CHEMISTRY_INSTALL_DIR:-$dir} exec java "$xmx" -jar "$dir"/chemistry-*.jar "$@"
