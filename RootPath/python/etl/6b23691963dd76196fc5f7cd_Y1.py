import json
print(json.dumps([{'py': 2 * 2}]))