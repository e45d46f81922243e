#!/usr/bin/env python3
"""Writes the stub server's data files: listings.json and the solid-colour photos in photos/.

Run from this folder: python3 generate.py   (deterministic; the other data files are written by hand)
"""
import json, random, struct, zlib

random.seed(20240611)

# ---- photos: one tiny solid-colour PNG per palette entry -------------------------------------------
PALETTE = {
    "brick": (178, 74, 52), "slate": (96, 110, 128), "sage": (143, 170, 134), "sand": (222, 201, 160),
    "navy": (38, 58, 102), "cream": (244, 236, 214), "olive": (120, 124, 62), "sky": (135, 186, 222),
    "rust": (160, 82, 45), "charcoal": (58, 60, 64), "teal": (42, 128, 128), "rose": (206, 140, 150),
}

def png(rgb, w=16, h=12):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

for name, rgb in PALETTE.items():
    with open("photos/%s.png" % name, "wb") as f:
        f.write(png(rgb))

# ---- listings --------------------------------------------------------------------------------------
HOODS = [  # name, centre lat, lng, price factor, zip
    ("Short North", 39.9800, -83.0040, 1.35, "43215"),
    ("German Village", 39.9480, -82.9950, 1.45, "43206"),
    ("Clintonville", 40.0300, -83.0150, 1.10, "43214"),
    ("Victorian Village", 39.9900, -83.0150, 1.30, "43201"),
    ("Bexley", 39.9680, -82.9370, 1.40, "43209"),
    ("Upper Arlington", 40.0250, -83.0650, 1.50, "43221"),
    ("Worthington", 40.0900, -83.0180, 1.25, "43085"),
    ("Grandview Heights", 39.9790, -83.0420, 1.20, "43212"),
    ("Linden", 40.0060, -82.9720, 0.55, "43211"),
    ("Hilltop", 39.9500, -83.0800, 0.60, "43204"),
]
CITY_OF = {"Bexley": "Bexley", "Upper Arlington": "Upper Arlington", "Worthington": "Worthington",
           "Grandview Heights": "Grandview Heights"}
STREETS = ["High St", "Neil Ave", "Summit St", "Indianola Ave", "Oakland Park Ave", "Lane Ave", "Northwest Blvd",
           "Fifth Ave", "Main St", "Broad St", "Livingston Ave", "Parsons Ave", "Kenny Rd", "Tremont Rd",
           "Cleveland Ave", "Hudson St", "Weber Rd", "Granville St", "Drexel Ave", "Mound St"]
# type codes: 0 Single Family, 1 Condo, 2 Townhouse, 3 Multi-Family, 4 Land
TYPES = [0] * 22 + [1] * 8 + [2] * 5 + [3] * 3 + [4] * 2
STATUSES = ["Active"] * 24 + ["Pending"] * 5 + ["Contingent"] * 3 + ["Sold"] * 5 + ["Coming Soon"] * 3
random.shuffle(TYPES)
random.shuffle(STATUSES)
FEATURES = ["Garage", "Basement", "Fireplace", "Pool", "Central Air", "Hardwood Floors", "Patio", "Fenced Yard",
            "Updated Kitchen", "Walk-In Closet"]
AGENTS_BY_MLS = {1: ["A100", "A101", "A102", "A103"], 2: ["A200", "A201", "A202", "A203"]}
OFFICE_OF = {"A100": "O10", "A101": "O10", "A102": "O11", "A103": "O11",
             "A200": "O20", "A201": "O20", "A202": "O21", "A203": "O21"}
COLOURS = list(PALETTE)

listings = []
for n in range(40):
    hood = HOODS[n % len(HOODS)]
    mls_id = 1 if n % 3 != 2 else 2
    t = TYPES[n]
    status = STATUSES[n]
    lat = round(hood[1] + random.uniform(-0.012, 0.012), 6)
    lng = round(hood[2] + random.uniform(-0.015, 0.015), 6)
    if t == 4:
        beds, baths, sqft, year = 0, 0.0, 0, 0
    elif t == 1:
        beds = random.choice([1, 2, 2, 3]); baths = random.choice([1.0, 1.5, 2.0, 2.0])
        sqft = random.randrange(650, 1600, 10); year = random.choice([1925, 1968, 1998, 2006, 2015, 2019])
    elif t == 3:
        beds = random.choice([4, 5, 6]); baths = random.choice([2.0, 3.0]); sqft = random.randrange(1900, 3200, 10)
        year = random.choice([1905, 1912, 1926, 1950])
    else:
        beds = random.choice([2, 3, 3, 4, 4, 5]); baths = random.choice([1.0, 1.5, 2.0, 2.5, 3.0, 3.5])
        sqft = random.randrange(1000, 3900, 10); year = random.choice([1890, 1915, 1938, 1955, 1964, 1978, 1986, 1994, 2003, 2012, 2021])
    base = {0: 150, 1: 165, 2: 175, 3: 120, 4: 0}[t] * max(sqft, 1) if t != 4 else random.randrange(60000, 140000, 500)
    price = int(round(base * hood[3] * random.uniform(0.85, 1.15), -3)) if t != 4 else base
    acres = round(random.uniform(0.08, 0.45), 2) if t in (0, 3, 4) else 0.0
    dom = random.randint(1, 120) if status != "Coming Soon" else 0
    number = random.randint(100, 3999)
    street = random.choice(STREETS)
    unit = (" Unit %d" % random.randint(1, 40)) if t == 1 else ""
    agent = random.choice(AGENTS_BY_MLS[mls_id])
    photos = random.sample(COLOURS, random.randint(1, 4)) if t != 4 else [random.choice(["sage", "olive"])]
    open_houses = []
    if status == "Active" and n % 3 == 0:
        open_houses.append({"dayOffset": random.randint(1, 9), "start": "13:00", "end": "15:00", "type": "public"})
    if status == "Active" and n % 7 == 1:
        open_houses.append({"dayOffset": random.randint(2, 6), "start": "10:00", "end": "12:00", "type": "broker"})
    listing = {
        "id": 101 + n,
        "mlsId": mls_id,
        "mls": ("2410%03d" % (n + 1)) if mls_id == 1 else ("5530%03d" % (n + 1)),
        "uid": "7%07d" % (3100 + n * 17),
        "address": "%d %s%s" % (number, street, unit),
        "city": CITY_OF.get(hood[0], "Columbus"),
        "state": "OH",
        "zip": hood[4],
        "neighborhood": hood[0],
        "lat": lat, "lng": lng,
        "price": price,
        "beds": beds, "baths": baths, "sqft": sqft, "yearBuilt": year, "acres": acres,
        "type": t,
        "status": status,
        "daysOnMarket": dom,
        "soldDaysAgo": random.randint(3, 60) if status == "Sold" else None,
        "contingent": status == "Contingent",
        "foreclosure": n in (13, 31),
        "featured": n % 5 == 0,
        "agentId": agent,
        "officeId": OFFICE_OF[agent],
        "photos": photos,
        "openHouses": open_houses,
        "hoa": random.choice([180, 225, 260, 310]) if t in (1, 2) else 0,
        "taxes": int(price * random.uniform(0.014, 0.021)),
        "features": sorted(random.sample(FEATURES, random.randint(2, 5))) if t != 4 else [],
        "description": "",
    }
    kind = ["home", "condo", "townhouse", "multi-family property", "lot"][t]
    if t == 4:
        listing["description"] = "Buildable %.2f acre lot in %s, utilities at the street." % (acres, hood[0])
    else:
        listing["description"] = "%s %d-bedroom %s in %s, built %d, %s sq ft with %s." % (
            random.choice(["Bright", "Updated", "Charming", "Spacious", "Well-kept"]), beds, kind, hood[0], year,
            format(sqft, ","), ", ".join(f.lower() for f in listing["features"][:3]))
    # What the listing agent tells other agents (the remarks card's first page).
    if status == "Sold":
        listing["agentRemarks"] = "Closed; the listing office has the final figures."
    elif status == "Coming Soon":
        listing["agentRemarks"] = "No showings until it goes active; ask the listing office for the date."
    elif t == 4:
        listing["agentRemarks"] = "Walk the lot any time; the survey is with the listing office."
    else:
        listing["agentRemarks"] = "Lockbox on the front door; book showings with the listing office a day ahead%s." % (
            ", HOA documents on request" if listing["hoa"] else "")
    if listing["soldDaysAgo"] is None:
        del listing["soldDaysAgo"]
    listings.append(listing)

with open("listings.json", "w") as f:
    json.dump({"listings": listings}, f, indent=1)
print("wrote %d listings, %d photos" % (len(listings), len(PALETTE)))
