# Example player AI: reads its id, then each turn the positions, and always takes the longest step.
import sys

my_id, nb_players = map(int, input().split())
while True:
    positions = list(map(int, input().split()))
    print("position", positions[my_id], file=sys.stderr)
    print(3, flush=True)
