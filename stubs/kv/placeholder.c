/* Stand-in for the engine's servers kvds and kvms: the data lives in libkv's stand-in, so these
 * only stay up, as the servers do, until they are killed. */
#include <unistd.h>

int main(void) {
  for (;;)
    pause();
}
