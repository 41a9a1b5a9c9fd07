ALTER TABLE stores ADD COLUMN companyCode TEXT;
ALTER TABLE stores ADD COLUMN geofenceRadius INTEGER;
